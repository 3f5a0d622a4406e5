/*
 * Sends acks back over Netty channels in the order of their record indexes, using two coroutine
 * scopes. ack() launches a coroutine on the ordering dispatcher that wraps the record's index,
 * channel context and ack in an XdrAckItem and hands it to OrderXdrAcks. One writer coroutine,
 * started at construction, drains OrderXdrAcks.getAcks() and writes each item, requiring indexes
 * to run 0, 1, 2 and so on. Any write failure closes the ack channel in OrderXdrAcks with its
 * cause; close() closes it without a cause and then cancels both scopes.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.outbound.OutboundMetrics
import com.aerospike.connect.outbound.XdrAck
import com.aerospike.connect.outbound.tcp.logName
import com.google.inject.name.Named
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import mu.KotlinLogging

class XdrAckWriter @Inject constructor(
    private val errorRegistry: ErrorRegistry,
    private val orderXdrAcks: OrderXdrAcks,
    private val outboundMetrics: OutboundMetrics,
    @param:Named(ORDER_ACKS_DISPATCHER) private val addAckDispatcher: ExecutorCoroutineDispatcher,
    @param:Named(WRITE_ACKS_DISPATCHER) private val writeAckDispatcher: ExecutorCoroutineDispatcher
) {
    companion object {
        const val startIndex: Long = 0
        const val xdrAckSize = 30
        const val ORDER_ACKS_DISPATCHER = "com.aerospike.connect.outbound.tcp.pipeline.XdrAckWriter.ORDER_ACKS_DISPATCHER"
        const val WRITE_ACKS_DISPATCHER = "com.aerospike.connect.outbound.tcp.pipeline.XdrAckWriter.WRITE_ACKS_DISPATCHER"

        private val log = KotlinLogging.logger {}
    }

    /**
     * Index the next written ack must carry; it is read and incremented only inside writeAck,
     * which runs sequentially in the single writer coroutine.
     */
    private var nextIndex: Long = startIndex

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in the same scope.
     */
    private val writeAckScope = CoroutineScope(writeAckDispatcher + SupervisorJob())
    private val addAckScope = CoroutineScope(addAckDispatcher + SupervisorJob())

    init {
        log.debug { "launching write acks" }
        writeAckScope.launch { writeAcks() }
    }

    fun ack(record: XdrRecord, ack: XdrAck) {
        log.trace { "${record.logName()} received for ack:$ack processing" }
        addAckScope.launch {
            // The queue timer is created only when trace logging is on; otherwise the item carries
            // null.
            val timer = if (log.isTraceEnabled) {
                outboundMetrics.getAckQueueTimer()
            } else null
            val item = XdrAckItem(
                index = record.index,
                ctx = record.ctx,
                ack = ack,
                logName = record.logName(),
                timer = timer
            )
            // Ordering is left to OrderXdrAcks, since coroutines launched on addAckScope may
            // finish in any order.
            orderXdrAcks.add(item)
        }
    }

    fun close() {
        // The ack channel is closed before the scopes are cancelled, so OrderXdrAcks stops taking
        // acks first.
        closeAckChannel()
        cancelScope(addAckScope)
        cancelScope(writeAckScope)
    }

    private fun cancelScope(scope: CoroutineScope) {
        // Exceptions are swallowed, so a failure cancelling addAckScope still lets writeAckScope
        // be cancelled.
        try {
            scope.cancel()
        } catch (e: Exception) {
        }
    }

    private fun closeChannel(ctx: ChannelHandlerContext) {
        if (!ctx.channel().isActive) return
        log.debug { "${ctx.logName()} closing channel" }
        ctx.channel().close()
            .addListener { future ->
                if (future.isSuccess) {
                    log.trace { "${ctx.logName()} closing channel success" }
                } else {
                    log.error(future.cause()) {
                        "${ctx.logName()} closing channel failed"
                    }
                }
                Unit
            }
    }

    private suspend fun writeAcks() {
        for (item in orderXdrAcks.getAcks()) {
            try {
                writeAck(item)
            } catch (ex: Exception) {
                log.error(ex) { "${item.logName} write ack failed" }
                errorRegistry.record(ex)
                closeAckChannel(ex)
            } finally {
                // Each item is closed whether its write succeeded, failed or was skipped.
                item.close()
            }
        }
        log.debug { "stopping write acks, ack channel is closed for receiving" }
    }

    private fun writeAck(item: XdrAckItem) {
        // Example: after indexes 0 and 1 are written, nextIndex is 2, so an item with index 3
        // throws; writeAcks records the error and closes the ack channel.
        if (nextIndex != item.index) {
            throw Exception("expected index $nextIndex, but got ${item.index}")
        }
        // Incremented before the connection check, so an ack skipped on a closed connection still
        // uses up its index.
        nextIndex++
        val ctx = item.ctx
        if (!ctx.channel().isActive) {
            log.trace { "${item.logName} ack not written, connection is closed" }
            closeAckChannel(Exception("connection ${ctx.logName()} closed"))
            return
        }
        log.trace { "${item.logName} writing ack:${item.ack}" }
        // Capacity matches what fillBuf writes: 14 single bytes, plus 3 ints of 4 bytes, plus 2
        // shorts of 2 bytes, which gives 30.
        val buf: ByteBuf = ctx.alloc().buffer(xdrAckSize)
        fillBuf(buf, item.ack.onWireValue)
        // The listener runs after the write completes. On failure it records the error, closes
        // this connection and closes the ack channel.
        ctx.channel().writeAndFlush(buf)
            .addListener { future ->
                if (future.isSuccess) {
                    log.trace { "${item.logName} writing ack:${item.ack} success" }
                } else {
                    val ex = future.cause()
                    log.debug {
                        "${item.logName} write ack:${item.ack} " +
                                "failed, error: ${ex.cause?.message ?: ex.message}"
                    }
                    errorRegistry.record(ex)
                    closeChannel(ctx)
                    // future.cause() is a Throwable, so it is wrapped because closeAckChannel
                    // takes an Exception.
                    Exception(ex).let(::closeAckChannel)
                }
                Unit
            }
    }

    private fun closeAckChannel(cause: Exception? = null) =
        orderXdrAcks.closeAckChannelExceptionally(cause)

    // Writes a fixed-layout ack message of xdrAckSize bytes; only the result code varies.
    private fun fillBuf(buf: ByteBuf, resultCode: Int) {
        buf.writeByte(2)
        buf.writeByte(3)
        repeat(5) { buf.writeByte(0) }
        buf.writeByte(22)
        buf.writeByte(22)
        buf.writeByte(0)
        buf.writeByte(0)
        buf.writeByte(0)
        buf.writeByte(0)
        buf.writeByte(resultCode) // resultCode
        buf.writeInt(0)
        buf.writeInt(0)
        buf.writeInt(0)
        buf.writeShort(0)
        buf.writeShort(0)
    }
}
