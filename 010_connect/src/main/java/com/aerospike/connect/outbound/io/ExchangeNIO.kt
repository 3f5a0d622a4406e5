package com.aerospike.connect.outbound.io

import io.undertow.connector.PooledByteBuffer
import io.undertow.server.HttpServerExchange
import org.xnio.ChannelListener
import org.xnio.channels.EmptyStreamSourceChannel
import org.xnio.channels.StreamSourceChannel
import java.io.ByteArrayOutputStream
import java.nio.channels.Channels
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Longest time in milliseconds to wait for a read event before trying to read again.
 */
const val READ_WAKE_UP_INTERVAL = 100L

/**
 * Reads the body of an HTTP request into byte array in non blocking I/O manner.
 */
        suspend fun HttpServerExchange.nonBlockingReadRequestBody(): ByteArray {
            // Clearing isInCall on a dispatched exchange lets resumed reads and the later
            // endExchange take effect now, not after the handler call returns.
            if (isDispatched) {
                isInCall = false
            }

            val out = ByteArrayOutputStream()
            val writeChannel = Channels.newChannel(out)
            // A missing request channel is read as an empty stream, so the result is an empty
            // array.
            val channel: StreamSourceChannel = requestChannel ?: EmptyStreamSourceChannel(getIoThread())
            var pooled: PooledByteBuffer = connection.byteBufferPool.allocate()
            try {
                while (true) {
                    val res = channel.read(pooled.buffer)
                    if (res == 0) {
                        //if we have not managed to read anything we release the buffer
                        //and suspend until the channel is readable or the interval passes
                        channel.resumeReads()
                        pooled.close()
                        try {
                            suspendCoroutineWithTimeout<Unit>(READ_WAKE_UP_INTERVAL) { cont ->
                                channel.readSetter.set(object : ChannelListener<StreamSourceChannel> {
                                    override fun handleEvent(channel: StreamSourceChannel) {
                                        // The listener fires once: reads are suspended and it is
                                        // removed, so a later event cannot resume the same
                                        // continuation again.
                                        channel.suspendReads()
                                        cont.resume(Unit)
                                        channel.readSetter.set(null)
                                    }
                                })
                            }
                        } catch (e: TimeoutCancellationException) {
                            // no read event within the interval, try reading again
                        }
                        // The previous buffer was closed before waiting, so a new one is needed
                        // for the next read.
                        pooled = connection.byteBufferPool.allocate()
                    } else if (res == -1) {
                        break
                    } else {
                        pooled.buffer.flip()
                        writeChannel.write(pooled.buffer)
                        // compact keeps any unwritten bytes and readies the buffer for the next
                        // read.
                        pooled.buffer.compact()
                    }
                }
            } finally {
                // The buffer is already closed if cancellation arrives during the wait.
                if (pooled.isOpen) {
                    pooled.close()
                }
                writeChannel.close()
            }
            return out.toByteArray()
        }

fun HttpServerExchange.safeEndExchange() {
    if (isDispatched) {
        isInCall = false
    }
    endExchange()
}

/**
 * When the timeout passes, withTimeout cancels the wait and throws TimeoutCancellationException.
 */
suspend inline fun <T>suspendCoroutineWithTimeout(timeout: Long, crossinline block: (Continuation<T>) -> Unit): T {
    return withTimeout(timeout) {
        suspendCancellableCoroutine<T> { block(it) }
    }
}
