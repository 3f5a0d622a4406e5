/*
 * Streams one record through a JsonHandler into in-memory key and value buffers and packages the
 * result as a JsonRecord. ContentHandler calls pass straight to the handler. recordStart or
 * recordDelete also keeps the metadata, which get needs.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.Metadata
import com.aerospike.connect.handler.ContentHandler
import com.aerospike.connect.handler.JsonHandler

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * Parses an Aerospike record to JSON using a streaming process.
 */
class JsonStreamingRecordParser(
    private val valueOut: ByteArrayOutputStream = ByteArrayOutputStream(),
    private val keyOut: ByteArrayOutputStream = ByteArrayOutputStream(),
    private val jsonHandler: JsonHandler = JsonHandler(
        DataOutputStream(valueOut),
        DataOutputStream(keyOut)
    )
) : StreamingRecordParser, ContentHandler by jsonHandler {

    private lateinit var metadata: Metadata

    override fun recordStart(metadata: Metadata) {
        this.metadata = metadata
        jsonHandler.recordStart(metadata)
    }

    override fun recordDelete(metadata: Metadata) {
        this.metadata = metadata
        jsonHandler.recordDelete(metadata)
    }

    /**
     * Copies the bytes written so far. The handler was built with the value buffer as its first
     * stream and the key buffer as its second.
     */
    override fun get(): BytesOutboundRecord {
        return JsonRecord(metadata, keyOut.toByteArray(), valueOut.toByteArray())
    }
}
