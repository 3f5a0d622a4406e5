package com.aerospike.connect.outbound.parser

import org.msgpack.core.buffer.MessageBuffer
import org.msgpack.core.buffer.MessageBufferInput
import kotlin.math.max

/**
 * MessageUnpacker will slice data out of a MessageBuffer to
 * return to the user. This buffer backed by an [java.io.InputStream] can't
 * be extended indefinitely. This SliceBufferInput wraps the buffer
 * and can be configured to return up to the remaining size.
 */
class SliceBufferInput(
    private val input: MessageBufferInput,
    buffer: MessageBuffer,
    position: Int,
    private var sliceRemaining: Int
) : MessageBufferInput {
    private var buffer: MessageBuffer? = buffer.slice(position, buffer.size() - position)
    private var bufferRemaining = max(0, buffer.size() - sliceRemaining)
    private var initial = true

    /**
     * Leaves the wrapped input open.
     */
    override fun close() = Unit

    override fun next(): MessageBuffer? {
        // Once the slice budget is spent, reports end of input even if the wrapped input has more.
        if (sliceRemaining == 0) {
            return null
        }
        // The first call hands out the buffer already in hand before pulling from the wrapped
        // input.
        val buf = if (initial) {
            initial = false
            buffer
        } else {
            input.next()
        }
        buffer = buf
        if (buffer == null) {
            return null
        }
        bufferRemaining = max(0, buffer!!.size() - sliceRemaining)
        // The full buffer is kept so the unread tail can be handed out later.
        var next = buffer!!
        if (bufferRemaining > 0) {
            // Caps the buffer to the budget, e.g. a 100-byte buffer with 30 remaining gives 30
            // bytes.
            next = next.slice(0, next.size() - bufferRemaining)
        }
        sliceRemaining -= next.size()
        return next
    }

    /**
     * Returns the bytes of the last buffer that lie past the slice.
     */
    fun remainingBuffer(): MessageBuffer? = buffer?.slice(
        buffer!!.size() - bufferRemaining,
        bufferRemaining)
}
