/*
 * Reads an Undertow request body into a byte array without blocking the calling coroutine. It
 * copies each chunk from the request channel through a pooled buffer into an in-memory stream.
 * When no data is ready, it parks on a read listener for at most the wake-up interval, then polls
 * again. Both exchange helpers clear the in-call flag by reflection first, but only on a
 * dispatched exchange.
 */
package com.aerospike.connect.outbound.io

import io.undertow.connector.PooledByteBuffer
import io.undertow.server.HttpServerExchange
import java.io.ByteArrayOutputStream
import java.nio.channels.Channels
import java.nio.channels.WritableByteChannel
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.Continuation
import org.xnio.channels.EmptyStreamSourceChannel
import org.xnio.channels.StreamSourceChannel

/**
 * Milliseconds to wait for a read event before polling the channel again.
 */
const val READ_WAKE_UP_INTERVAL = 100L

// HttpServerExchange.setInCall is package-private in the served Undertow.
private val setInCallMethod = HttpServerExchange::class.java
    .getDeclaredMethod("setInCall", Boolean::class.javaPrimitiveType).apply { isAccessible = true }

suspend fun HttpServerExchange.nonBlockingReadRequestBody(): ByteArray {
    // Clear the in-call flag of a dispatched exchange.
    if (isDispatched) {
        setInCallMethod.invoke(this, false)
    }
    val outputStream = ByteArrayOutputStream()
    val resultChannel: WritableByteChannel = Channels.newChannel(outputStream)
    // If the request channel is null, an empty channel is used, so the loop needs no null check.
    val source: StreamSourceChannel = requestChannel ?: EmptyStreamSourceChannel(ioThread)
    var buffer: PooledByteBuffer = connection.byteBufferPool.allocate()
    try {
        while (true) {
            val read: Int = source.read(buffer.buffer)
            if (read == -1) {
                break
            } else if (read == 0) {
                // A read of zero means no data yet; the buffer goes back to the pool while the
                // coroutine waits.
                source.resumeReads()
                buffer.close()
                try {
                    withTimeout(READ_WAKE_UP_INTERVAL) {
                        suspendCancellableCoroutine<Unit> {
                            source.readSetter.set(ReadResumeListener(it))
                        }
                    }
                } catch (ignore: TimeoutCancellationException) {
                    // No read event in time; poll the channel again.
                }
                // The previous buffer was closed before waiting, so a new one is needed.
                buffer = connection.byteBufferPool.allocate()
            } else {
                // Flip exposes the bytes just read, and compact makes room for the next read.
                buffer.buffer.flip()
                resultChannel.write(buffer.buffer)
                buffer.buffer.compact()
            }
        }
    } finally {
        // If the coroutine fails while waiting, the buffer is already closed.
        if (buffer.isOpen) {
            buffer.close()
        }
        resultChannel.close()
    }
    return outputStream.toByteArray()
}

fun HttpServerExchange.safeEndExchange() {
    // Clear the in-call flag of a dispatched exchange.
    if (isDispatched) {
        setInCallMethod.invoke(this, false)
    }
    endExchange()
}

suspend inline fun <T> suspendCoroutineWithTimeout(
    timeout: Long,
    crossinline block: (Continuation<T>) -> Unit
): T = withTimeout(timeout) {
    suspendCancellableCoroutine { block(it) }
}
