/*
 * Builds an Aerospike outbound record from the operation, key, metadata and bins that the
 * inherited record handler returns when get() is called.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.handler.AerospikeRecordHandler
import com.aerospike.connect.handler.ContentHandler

class AerospikeStreamingRecordParser : AerospikeRecordHandler(), StreamingRecordParser, ContentHandler {
    override fun get(): AerospikeOutboundRecord =
        AerospikeOutboundRecord(operation(), key(), metadata(), bins())
}
