/*
 * Generator that fails on records: starting or deleting a record and asking for its formatted
 * record or key all rethrow the one exception given at construction, while the other callbacks
 * come from NoopHandler.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.handler.NoopHandler
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord

class ErrorOutboundRecordGenerator(val error: Exception) : NoopHandler(), StreamingOutboundRecordGenerator {
    override fun recordStart(xdrRecordMetadata: XdrRecordMetadata) {
        throw error
    }

    override fun recordDelete(xdrRecordMetadata: XdrRecordMetadata) {
        throw error
    }

    override fun getFormattedRecord(outboundMetadata: OutboundMetadata): OutboundRecord<OutboundMetadata> {
        throw error
    }

    override fun getFormattedKey(): ByteArray? {
        throw error
    }
}
