package com.aerospike.connect.outbound.parser

import com.aerospike.connect.handler.ContentHandler
import com.aerospike.connect.handler.JsonHandler

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * Implements [StreamingRecordParser] and [ContentHandler].
 *
 * [JsonStreamingRecordParser] parses, flattens and stores non-complex values while streaming reading the input data,
 * not storing any complex object in memory.
 *
 * @param valueOut the [ByteArrayOutputStream] for storing the record value.
 * @param keyOut the [ByteArrayOutputStream] for storing the record key.
 */
class JsonStreamingRecordParser(
    private val valueOut: ByteArrayOutputStream = ByteArrayOutputStream(),
    private val keyOut: ByteArrayOutputStream = ByteArrayOutputStream()
) : StreamingRecordParser,
    ContentHandler by JsonHandler(
        DataOutputStream(valueOut),
        DataOutputStream(keyOut)
    ) {

    /**
     * Both arrays are copies of everything written so far, because DataOutputStream passes writes
     * straight through. Calling this before parsing finishes yields partial key and value bytes.
     */
    override fun get(): BytesOutboundRecord {
        return JsonRecord(
            key = keyOut.toByteArray(),
            value = valueOut.toByteArray()
        )
    }
}
