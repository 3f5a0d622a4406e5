/*
 * Turns one record's handler callbacks into a flat JSON key and value. Every ContentHandler call
 * is delegated to a FlatJsonHandler that writes into two in-memory buffers. recordStart or
 * recordDelete also keeps the record's metadata, and get wraps that metadata with copies of both
 * buffers.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.Metadata
import com.aerospike.connect.handler.ContentHandler
import com.aerospike.connect.handler.FlatJsonHandler

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * Represents an Aerospike record as key-value JSON object.
 *
 * @param metadataKey The field in the output JSON record with the metadata.
 */
class FlatJsonStreamingRecordParser(
    metadataKey: String,
    private val valueOut: ByteArrayOutputStream = ByteArrayOutputStream(),
    private val keyOut: ByteArrayOutputStream = ByteArrayOutputStream(),
    private val jsonHandler: FlatJsonHandler = FlatJsonHandler(
        DataOutputStream(keyOut),
        DataOutputStream(valueOut),
        metadataKey
    )
) : StreamingRecordParser, ContentHandler by jsonHandler {

    /**
     * Set only by recordStart or recordDelete. Because it is lateinit, calling get before either
     * one throws.
     */
    private lateinit var metadata: Metadata

    override fun recordStart(metadata: Metadata) {
        this.metadata = metadata
        jsonHandler.recordStart(metadata)
    }

    override fun recordDelete(metadata: Metadata) {
        this.metadata = metadata
        jsonHandler.recordDelete(metadata)
    }

    override fun get(): BytesOutboundRecord {
        return FlatJsonRecord(metadata, keyOut.toByteArray(), valueOut.toByteArray())
    }
}
