/*
 * Holds an exception and rethrows it from every method overridden here: starting or deleting a
 * record, and asking for the formatted record or key. A failure is therefore reported at the first
 * of these calls rather than when the generator is created.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.handler.NoopHandler
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord

class ErrorOutboundRecordGenerator(val error: java.lang.Exception) : NoopHandler(),
    StreamingOutboundRecordGenerator {

    override fun getFormattedRecord(outboundMetadata: OutboundMetadata, ignoreErrors: Set<Any>): OutboundRecord<OutboundMetadata> {
        throw error
    }

    override fun getFormattedKey(): ByteArray? {
        throw error
    }

    override fun recordStart(xdrRecordMetadata: XdrRecordMetadata) {
        throw error
    }

    override fun recordDelete(xdrRecordMetadata: XdrRecordMetadata) {
        throw error
    }
}
