/*
 * Collects a record as JSON. A delegated JsonHandler writes key and value bytes into two in-memory
 * buffers, and get() wraps them as a JsonRecord.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.handler.ContentHandler
import com.aerospike.connect.handler.JsonHandler
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * JsonHandler takes the value stream first, which is the reverse of FlatJsonHandler's argument
 * order.
 */
class JsonStreamingRecordParser(
    private val valueOut: ByteArrayOutputStream = ByteArrayOutputStream(),
    private val keyOut: ByteArrayOutputStream = ByteArrayOutputStream(),
) : StreamingRecordParser, ContentHandler by JsonHandler(DataOutputStream(valueOut), DataOutputStream(keyOut)) {
    /**
     * Both buffers are copied as they stand, without being cleared.
     */
    override fun get(): BytesOutboundRecord {
        val keyBytes = keyOut.toByteArray()
        val valueBytes = valueOut.toByteArray()
        return JsonRecord(keyBytes, valueBytes)
    }
}
