/*
 * Pairs an outbound MIME type with a flag saying whether the payload is text; only the JSON preset
 * sets that flag.
 */
package com.aerospike.connect.aerospike.config

data class OutboundRecordType(val mimeType: String, val isText: Boolean) {

    companion object {

        val JSON = OutboundRecordType("application/json", true)

        val MESSAGE_PACK = OutboundRecordType("application/x-msgpack", false)

        val AVRO = OutboundRecordType("application/avro", false)

        val OCTET_STREAM = OutboundRecordType("application/octet-stream", false)
    }
}
