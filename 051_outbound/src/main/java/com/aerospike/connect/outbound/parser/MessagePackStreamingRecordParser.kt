/*
 * ContentHandler calls are delegated to a MessagePackHandler that writes into two buffers, and get
 * copies those buffers out as a key and value record.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.handler.ContentHandler
import com.aerospike.connect.handler.MessagePackHandler

import org.msgpack.core.buffer.ArrayBufferOutput

/**
 * The same buffer instances go to the delegate, so the bytes it writes are what get reads.
 */
class MessagePackStreamingRecordParser(
    private val valueBuffer: ArrayBufferOutput = ArrayBufferOutput(),
    private val keyBuffer: ArrayBufferOutput = ArrayBufferOutput(),
) : StreamingRecordParser, ContentHandler by MessagePackHandler(valueBuffer, keyBuffer) {

    override fun get(): BytesOutboundRecord {
        return MessagePackRecord(
            keyBuffer.toByteArray(),
            valueBuffer.toByteArray(),
        )
    }
}
