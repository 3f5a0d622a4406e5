/*
 * Holds an exception and rethrows it from record start, record delete and get, so the error
 * surfaces only once records are processed.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.handler.NoopHandler

/**
 * Error Streaming Outbound Record Parser
 */
class ErrorStreamingRecordParser(val error: Exception) : NoopHandler(), StreamingRecordParser {
    override fun recordStart(key: Key, meta: Metadata, nBins: Int) {
        throw error
    }

    override fun recordDelete(key: Key, durableDelete: Boolean) {
        throw error
    }

    override fun get(): BytesOutboundRecord = throw error
}
