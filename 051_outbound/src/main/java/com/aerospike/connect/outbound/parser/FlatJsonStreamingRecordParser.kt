/*
 * Collects a record as flat JSON. A FlatJsonHandler receives every handler event through
 * delegation and writes into two in-memory buffers, which get() then reads.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.handler.ContentHandler
import com.aerospike.connect.handler.FlatJsonHandler
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * FlatJsonHandler takes the key stream before the value stream.
 */
class FlatJsonStreamingRecordParser(
    metadataKey: String,
    private val valueOut: ByteArrayOutputStream = ByteArrayOutputStream(),
    private val keyOut: ByteArrayOutputStream = ByteArrayOutputStream(),
) : StreamingRecordParser, ContentHandler by FlatJsonHandler(DataOutputStream(keyOut), DataOutputStream(valueOut), metadataKey
) {
    /**
     * toByteArray copies what has been written so far and does not clear it.
     */
    override fun get(): BytesOutboundRecord {
        val keyBytes = keyOut.toByteArray()
        val valueBytes = valueOut.toByteArray()
        return FlatJsonRecord(keyBytes, valueBytes)
    }
}
