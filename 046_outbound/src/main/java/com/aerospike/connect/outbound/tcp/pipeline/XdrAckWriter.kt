/*
 * Sends per-record acknowledgements back over a Netty channel in strict index order. ack() hands
 * each result to a coroutine on the order dispatcher, which adds it to OrderXdrAcks. A single
 * coroutine, started at construction, reads the ordered stream and encodes each ack into a shared
 * buffer. It flushes when buffering is off, when the buffer fills, or when a null flush item
 * arrives. After a flush it resumes channel reads according to the rate limiter's water marks, and
 * any failure closes the ack channel so the writer loop stops.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.outbound.OutboundMetrics
import com.aerospike.connect.outbound.XdrAck
import com.aerospike.connect.outbound.ratelimiter.RateLimiter
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.tcp.logName
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import com.google.inject.name.Named
import jakarta.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class XdrAckWriter @Inject constructor(
    private val errorRegistry: ErrorRegistry,
    private val orderXdrAcks: OrderXdrAcks,
    private val outboundMetrics: OutboundMetrics,
    @Named(ORDER_ACKS_DISPATCHER)
    private val addAckDispatcher: ExecutorCoroutineDispatcher,
    @Named(WRITE_ACKS_DISPATCHER)
    private val writeAckDispatcher: ExecutorCoroutineDispatcher,
    @Named("com.aerospike.connect.outbound.inject.OutboundGuiceModule.globalRateLimiter")
    private val rateLimiter: RateLimiter<Unit>,
    serviceConfig: ConnectServerConfig,
) {
    /**
     * Index the next written ack must carry; it rises by one per ack, so a gap or a repeat from
     * the ordering stage throws in writeAck.
     */
    private var nextIndex: Long = START_INDEX
    /**
     * Index of the last ack placed in buf; it is read only when logging a flush.
     */
    private var bufferedIndex: Long = START_INDEX
    private val writeAckScope = CoroutineScope(writeAckDispatcher + SupervisorJob())
    private val addAckScope = CoroutineScope(addAckDispatcher + SupervisorJob())
    private val enableTcpXdrAckBuffering = serviceConfig.enableTcpXdrAckBuffering
    private var buf: ByteBuf? = null
    /**
     * Remembered from the first item so that null flush items know which channel to flush to.
     */
    private var ctx: ChannelHandlerContext? = null

    init {
        log.debug { "launching write acks" }
        writeAckScope.launch {
            writeAcks()
        }
    }

    // Queues the ack for ordering without blocking the caller
    fun ack(
        record: XdrRecord,
        ack: XdrAck,
    ) {
        log.trace { "${record.logName()} received for ack:$ack processing" }
        // A bad request closes the connection and the ack channel at once, yet the ack is still
        // queued below.
        if (ack === XdrAck.BAD_REQUEST) {
            closeExceptionally(record.ctx, Exception("${record.ctx.logName()}  received a bad request"))
        }
        addAckScope.launch {
            // The queue timer is only attached when trace logging is on.
            val timer = if (log.isTraceEnabled) outboundMetrics.ackQueueTimer else null
            val item = XdrAckItem(
                record.index,
                record.ctx,
                ack,
                record.logName(),
                timer
            )
            orderXdrAcks.add(item)
        }
    }

    /**
     * Releasing the buffer and closing the ack channel ends the writer loop before both scopes are
     * cancelled.
     */
    fun close() {
        releaseBuffer()
        closeAckChannel()
        cancelScope(addAckScope)
        cancelScope(writeAckScope)
    }

    /**
     * Exceptions are swallowed so one failed cancel cannot stop the other scope from being
     * cancelled.
     */
    private fun cancelScope(scope: CoroutineScope) {
        try {
            scope.cancel()
        } catch (e: Exception) {
            // ignore
        }
    }

    private fun closeChannel(ctx: ChannelHandlerContext) {
        // Skipping inactive channels lets several failure paths call this for the same connection.
        if (!ctx.channel().isActive) {
            return
        }
        log.debug { "${ctx.logName()} closing channel" }
        ctx.channel().close().addListener {
            if (it.isSuccess) {
                log.trace { "${ctx.logName()} closing channel success" }
            } else {
                log.error(it.cause()) { "${ctx.logName()} closing channel failed" }
            }
        }
    }

    private suspend fun writeAcks() {
        // Runs until orderXdrAcks.acks stops yielding items, which closeAckChannel brings about.
        for (item in orderXdrAcks.acks) {
            try {
                if (item != null) {
                    if (ctx == null) { // save the context for flushing buffers
                        ctx = item.ctx
                    }
                    writeAck(item)
                } else { // item == null for flushing any buffers
                    if (ctx != null) {
                        flushBuffer(ctx!!)
                    }
                }
            } catch (e: Throwable) {
                log.error(e) { "${item?.logName ?: "flush"} write ack failed" }
                errorRegistry.record(e)
                closeAckChannel(e)
            } finally {
                // The item is closed whether or not its write succeeded.
                item?.close()
            }
        }
        log.debug { "stopping write acks, ack channel is closed for receiving" }
    }

    private fun writeAck(
        item: XdrAckItem
    ) {
        // For example, if nextIndex is 5 and an item with index 6 arrives, this throws, and
        // writeAcks closes the ack channel.
        if (nextIndex != item.index) {
            throw Exception("expected index $nextIndex, but got ${item.index}")
        }
        nextIndex++

        val ctx = item.ctx
        val channel = ctx.channel()

        // The index is already consumed, so the ack is dropped and the whole ack stream is shut
        // down.
        if (!channel.isActive) {
            log.trace { "${item.logName} ack not written, connection is closed" }
            closeAckChannel(Exception("connection ${ctx.logName()} closed"))
            return
        }
        log.trace { "${item.logName} writing ack:${item.ack}" }
        checkCreateBuffer(ctx)
        fillBuf(buf!!, item.ack.onWireValue)
        bufferedIndex = item.index
        // Each ack adds 30 bytes, so after 33 acks there are 990 bytes and the method returns; the
        // 34th ack reaches 1020 and flushes.
        if (enableTcpXdrAckBuffering && buf!!.readableBytes() < BUFFER_SIZE) {
            return
        }
        flushBuffer(ctx)
    }

    private fun checkCreateBuffer(ctx: ChannelHandlerContext) {
        // Synchronized because close() may release the buffer from another thread.
        synchronized(this) {
            if (buf == null) {
                buf = ctx.alloc().buffer(BUFFER_SIZE)
            }
        }
    }

    private fun releaseBuffer() {
        synchronized(this) {
            if (buf != null) {
                buf!!.release()
                buf = null
            }
        }
    }

    /**
     * Detaches buf so that Netty's write, not releaseBuffer, owns the handed-off buffer.
     */
    private fun flipBuffer(): ByteBuf? {
        synchronized(this) {
            val bufToWrite = buf
            buf = null
            return bufToWrite
        }
    }

    private fun flushBuffer(ctx: ChannelHandlerContext) {
        if (buf == null) {
            // Even with nothing buffered, reads resume once the limiter is below its low water
            // mark, so a flush item can restart a paused channel.
            if (rateLimiter.lowWaterMarkBreached()) {
                ctx.channel().read()
            }
            return
        }
        val bufToWrite = flipBuffer()
        // Copied because bufferedIndex can move on before the write listener runs.
        val bufferedIndexCopy = bufferedIndex
        bufToWrite?.let { buffer ->
            ctx.channel().writeAndFlush(buffer).addListener { future ->
                if (future.isSuccess) {
                    log.trace { "flushed acks upto $bufferedIndexCopy success" }
                    // Reads stay paused while the limiter is above its high water mark, which
                    // applies backpressure to the sender.
                    if (!rateLimiter.highWaterMarkBreached()) {
                        ctx.channel().read()
                    }
                } else {
                    val e = future.cause()
                    log.debug { "flushing acks upto $bufferedIndexCopy  failed,error: ${e.cause?.message ?: e.message}" }
                    closeExceptionally(ctx, e)
                }
            }
        }
    }

    private fun closeExceptionally(ctx: ChannelHandlerContext, e: Throwable) {
        errorRegistry.record(e)
        closeChannel(ctx)
        closeAckChannel(Exception(e))
    }

    private fun closeAckChannel(cause: Throwable? = null) {
        orderXdrAcks.closeAckChannelExceptionally(cause)
    }

    // Writes one XDR_ACK_SIZE-byte ack message carrying the result code
    private fun fillBuf(
        buf: ByteBuf,
        resultCode: UByte,
    ) {
        // The writes add up to 1+1+5+1+1+4+1+12+4 = 30 bytes, matching XDR_ACK_SIZE, with the
        // result code at byte offset 13.
        buf.writeByte(2)
        buf.writeByte(3)
        repeat(5) { buf.writeByte(0) }
        // Both length bytes hold 30 - 8 = 22.
        buf.writeByte(XDR_ACK_SIZE - 8)
        buf.writeByte(XDR_ACK_SIZE - 8)
        repeat(4) { buf.writeByte(0) }
        buf.writeByte(resultCode.toInt() and 0xFF)
        buf.writeInt(0)
        buf.writeInt(0)
        buf.writeInt(0)
        buf.writeShort(0)
        buf.writeShort(0)
    }

    companion object {
        private val log = KotlinLogging.logger {}

        const val START_INDEX = 0L
        const val ORDER_ACKS_DISPATCHER = "com.aerospike.connect.outbound.tcp.pipeline.XdrAckWriter.ORDER_ACKS_DISPATCHER"
        const val WRITE_ACKS_DISPATCHER = "com.aerospike.connect.outbound.tcp.pipeline.XdrAckWriter.WRITE_ACKS_DISPATCHER"
        const val XDR_ACK_SIZE = 30
        /**
         * Number of acks held before a buffered flush.
         */
        private const val XDR_BUFFERED_ACKS = 34
        const val BUFFER_SIZE = XDR_ACK_SIZE * XDR_BUFFERED_ACKS // 1020 bytes
    }
}
