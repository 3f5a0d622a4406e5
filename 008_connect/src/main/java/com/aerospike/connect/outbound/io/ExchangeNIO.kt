/*
 * Reads an Undertow request body into a byte array from a coroutine, suspending rather than
 * blocking the XNIO thread while no data is ready. It loops reads into a pooled buffer, copies the
 * bytes to an in-memory stream, and on a zero-byte read waits for a read-ready callback or a short
 * timeout. Before reading or ending, a dispatched exchange has its in-call flag cleared.
 */
package com.aerospike.connect.outbound.io

import io.undertow.server.HttpServerExchange
import java.io.ByteArrayOutputStream
import java.nio.channels.Channels
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.xnio.ChannelListener
import org.xnio.channels.EmptyStreamSourceChannel
import org.xnio.channels.StreamSourceChannel
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Milliseconds to wait for a read-ready callback before polling the channel again.
 */
const val READ_WAKE_UP_INTERVAL = 100L

/**
 * Will not block the XNIO worker.
 */
suspend fun HttpServerExchange.nonBlockingReadRequestBody(): ByteArray {
    if (isDispatched) {
        isInCall = false
    }
    val out = ByteArrayOutputStream()
    val writeChannel = Channels.newChannel(
        out
    )
    // A missing request channel is read as an empty stream, so the loop stops at its first -1.
    val readChannel: StreamSourceChannel = requestChannel ?: EmptyStreamSourceChannel(ioThread)
    var buf = connection.byteBufferPool.allocate()
    try {
        while (true) {
            val c = readChannel.read(buf.buffer)
            when (c) {
                -1 -> break
                // Zero means no bytes are ready yet. The buffer goes back to the pool while
                // suspended, and a fresh one is taken afterwards.
                0 -> {
                    readChannel.resumeReads()
                    buf.close()
                    try {
                        withTimeout(READ_WAKE_UP_INTERVAL) {
                            // The listener fires once: it stops further read events, resumes the
                            // coroutine and unregisters itself.
                            suspendCancellableCoroutine<Unit> { continuation ->
                                readChannel.readSetter.set(ChannelListener<StreamSourceChannel> { channel: StreamSourceChannel ->
                                    channel.suspendReads()
                                    continuation.resume(Unit)
                                    channel.readSetter.set(null)
                                })
                            }
                        }
                    } catch (t: TimeoutCancellationException) {
                        // This is just a wakeup time out.
                        // We still want to check if a body was received.
                    }
                    buf = connection.byteBufferPool.allocate()
                }
                else -> {
                    // Flip exposes the bytes just read for the copy, and compact readies the
                    // buffer for the next read.
                    buf.buffer.flip()
                    writeChannel.write(buf.buffer)
                    buf.buffer.compact()
                }
            }
        }
    } finally {
        // The buffer may already be closed if cancellation struck after the close on the zero-read
        // path.
        if (buf.isOpen) {
            buf.close()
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
 * Throws TimeoutCancellationException if the block does not resume the continuation within the
 * timeout.
 */
suspend inline fun <T> suspendCoroutineWithTimeout(
    timeout: Long,
    crossinline block: (Continuation<T>) -> Unit
): T = withTimeout(timeout) {
    suspendCancellableCoroutine<T> { continuation ->
        block(continuation)
    }
}
