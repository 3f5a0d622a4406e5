/*
 * Presents only the next sliceRemaining bytes of a stream of message buffers to a MessagePack
 * unpacker. It starts at a position in the current buffer and pulls further buffers from the
 * wrapped input as needed. Once the slice is used up, remainingBuffer returns the unread tail of
 * the last buffer.
 */
package com.aerospike.connect.outbound.parser

import java.io.IOException
import org.msgpack.core.buffer.MessageBuffer
import org.msgpack.core.buffer.MessageBufferInput

internal class SliceBufferInput(
    private val input: MessageBufferInput,
    buffer: MessageBuffer,
    position: Int,
    private var sliceRemaining: Int
) : MessageBufferInput {

    private var buffer: MessageBuffer? = buffer.slice(position, buffer.size() - position)
    private var bufferRemaining: Int = Math.max(0, buffer.size() - sliceRemaining)
    private var initial = true

    @Throws(IOException::class)
    override fun close() {}

    @Throws(IOException::class)
    override fun next(): MessageBuffer? {
        if (sliceRemaining == 0) return null

        val next = if (initial) {
            initial = false
            buffer
        } else {
            input.next()
        }
        buffer = next
        if (next == null) return null

        // Example: a 100-byte buffer with 30 slice bytes left gives bufferRemaining 70; the first
        // 30 bytes are returned and sliceRemaining becomes 0.
        bufferRemaining = Math.max(0, buffer!!.size() - sliceRemaining)
        val slice = if (bufferRemaining > 0) {
            next.slice(0, next.size() - bufferRemaining)
        } else {
            next
        }
        sliceRemaining -= slice.size()
        return slice
    }

    fun remainingBuffer(): MessageBuffer? {
        val buff = buffer ?: return null
        return buff.slice(buff.size() - bufferRemaining, bufferRemaining)
    }
}
