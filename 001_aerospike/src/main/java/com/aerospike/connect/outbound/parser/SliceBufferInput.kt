/*
 * Presents exactly sliceRemaining bytes as a MessageBufferInput, starting at position in a given
 * buffer and continuing with chunks from another input. next hands out the starting slice first,
 * then further chunks, trimming the last one at the slice boundary. remainingBuffer then gives
 * back the bytes of that last chunk that fall past the slice.
 */
package com.aerospike.connect.outbound.parser

import kotlin.math.max
import org.msgpack.core.buffer.MessageBuffer
import org.msgpack.core.buffer.MessageBufferInput

class SliceBufferInput(
    private val input: MessageBufferInput,
    buffer: MessageBuffer, position: Int, private var sliceRemaining: Int
) : MessageBufferInput {

    private var buffer: MessageBuffer? = buffer.slice(position, buffer.size() - position)
    private var bufferRemaining = max(0, buffer.size() - sliceRemaining)
    private var initial = true

    /**
     * Does nothing, so the wrapped input stays open.
     */
    override fun close() {
    }

    override fun next(): MessageBuffer? {
        if (sliceRemaining == 0)
            return null

        var next = if (initial) {
            initial = false
            buffer
        } else {
            input.next()
        }

        buffer = next

        if (next == null) {
            return null
        }

        // Recomputed for each chunk. For example, a 60-byte chunk with 30 slice bytes left gives
        // 30 trailing bytes, so only the first 30 are returned.
        bufferRemaining = max(0, buffer!!.size() - sliceRemaining)
        if (bufferRemaining > 0) {
            next = next.slice(0, next.size() - bufferRemaining)
        }

        sliceRemaining -= next!!.size()
        return next
    }

    /**
     * Once the input has run dry, buffer is null and there is nothing to return.
     */
    fun remainingBuffer(): MessageBuffer? {
        if (buffer == null)
            return null
        val offset = buffer!!.size() - bufferRemaining
        return buffer!!.slice(offset, bufferRemaining)
    }
}
