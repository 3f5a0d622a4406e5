package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.Metadata
import com.aerospike.connect.handler.ContentHandler
import com.aerospike.connect.handler.FlatJsonHandler

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * Implements [StreamingRecordParser] and [ContentHandler].
 *
 * [FlatJsonStreamingRecordParser] parses, flattens and stores non-complex values while streaming the input data,
 * not storing any complex object in memory.
 *
 * @param metadataKey the prefix to add to [Metadata] keys.
 * @param keyOut the [ByteArrayOutputStream] for storing the record key.
 * @param valueOut the [ByteArrayOutputStream] for storing the record value.
 */
class FlatJsonStreamingRecordParser(
    metadataKey: String,
    private val valueOut: ByteArrayOutputStream = ByteArrayOutputStream(),
    private val keyOut: ByteArrayOutputStream = ByteArrayOutputStream()
) : StreamingRecordParser,
    ContentHandler by FlatJsonHandler(
        DataOutputStream(keyOut),
        DataOutputStream(valueOut),
        metadataKey
    ) {

    /**
     * DataOutputStream does not buffer, so the handler's writes already sit in the byte streams
     * here. toByteArray copies what was written so far, and this class never resets either stream,
     * so any further parsing appends to earlier output.
     */
    override fun get(): BytesOutboundRecord {
        return FlatJsonRecord(
            key = keyOut.toByteArray(),
            value = valueOut.toByteArray()
        )
    }
}
