/*
 * Keeps the raw bytes of one XDR record and returns them unchanged as a binary outbound record
 * with no key. parse must run before getFormattedRecord, because payload is a lateinit field that
 * is set only in parse.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord
import java.io.InputStream

class XdrOutboundRecordGenerator : NonStreamingOutboundRecordGenerator {
    private lateinit var payload: ByteArray
    private lateinit var metadata: XdrRecordMetadata

    override fun getFormattedRecord(
        outboundMetadata: OutboundMetadata,
        ignoreErrors: Set<Any>,
    ): OutboundRecord<OutboundMetadata> {
        return XdrOutboundRecord(
            payload,
            "application/octet-stream", outboundMetadata, ignoreErrors)
    }

    override fun getFormattedKey(): ByteArray? = null

    override fun parse(inputStream: InputStream, xdrRecordMetadata: XdrRecordMetadata) {
        // readBytes reads the stream to its end into one array, so the whole record is held in
        // memory.
        payload = inputStream.readBytes()
        metadata = xdrRecordMetadata
    }
}
