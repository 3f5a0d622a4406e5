/*
 * Buffers an entire XDR record stream as raw bytes and later wraps them as an octet-stream
 * outbound record. parse must run before getFormattedRecord, because payload is lateinit and
 * reading it earlier throws.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord
import java.io.InputStream

class XdrOutboundRecordGenerator : NonStreamingOutboundRecordGenerator {

    private var metadata: XdrRecordMetadata? = null

    private lateinit var payload: ByteArray

    override fun getFormattedRecord(outboundMetadata: OutboundMetadata): OutboundRecord<OutboundMetadata> {
        return XdrOutboundRecord(payload, "application/octet-stream", outboundMetadata)
    }

    /**
     * No key is produced for XDR records.
     */
    override fun getFormattedKey(): ByteArray? {
        return null
    }

    override fun parse(inputStream: InputStream, xdrRecordMetadata: XdrRecordMetadata) {
        // Reads to the end of the stream, so the whole record is held in memory.
        payload = inputStream.readBytes()
        metadata = xdrRecordMetadata
    }
}
