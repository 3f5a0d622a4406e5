/*
 * Writes XDR acks back to the client connections in strict record-index order. `ack` wraps each
 * record, its ack and a started timer context into an `XdrAckItem` and adds it to `orderXdrAcks`
 * on the add dispatcher. The constructor launches one consumer on the write dispatcher that reads
 * `orderXdrAcks.acks`, checks each record's index against a counter starting at zero, and writes a
 * fixed-size buffer to the record's channel. An index mismatch, a thrown exception, an inactive
 * connection or a failed write passes a cause to `orderXdrAcks.closeAckChannelExceptionally`.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import ch.qos.logback.classic.Level
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.outbound.XdrAck
import com.aerospike.connect.outbound.tcp.logName
import com.google.inject.name.Named
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch
import mu.KotlinLogging

@Suppress("MemberVisibilityCanBePrivate")
class XdrAckWriter @Inject constructor(
    metricRegistry: AerospikeMetricRegistry,
    internal val errorRegistry: ErrorRegistry,
    internal val orderXdrAcks: OrderXdrAcks,
    @Named(ORDER_ACKS_DISPATCHER)
    private val addAckDispatcher: ExecutorCoroutineDispatcher,
    @Named(WRITE_ACKS_DISPATCHER)
    private val writeAckDispatcher: ExecutorCoroutineDispatcher
) {
    /**
     * Expected index of the next ack. It is compared and advanced only in `writeAck`, so acks must
     * reach the consumer with contiguous indexes starting at `startIndex`.
     */
    private var nextIndex: Long = startIndex
    internal val timer = metricRegistry.timer("stage-3-ack-writer", Level.DEBUG)

    companion object {
        internal val log = KotlinLogging.logger(XdrAckWriterCompanionLogClosure)
        const val startIndex: Long = 0
        const val ORDER_ACKS_DISPATCHER =
            "com.aerospike.connect.outbound.tcp.pipeline.XdrAckWriter.ORDER_ACKS_DISPATCHER"
        const val WRITE_ACKS_DISPATCHER =
            "com.aerospike.connect.outbound.tcp.pipeline.XdrAckWriter.WRITE_ACKS_DISPATCHER"
        const val xdrAckSize = 30
    }

    init {
        log.debug { "launching write acks" }
        // Started at construction, so acks are written from one coroutine on `writeAckDispatcher`
        // without further setup.
        CoroutineScope(writeAckDispatcher).launch {
            writeAcks()
        }
    }

    fun ack(record: XdrRecord, ack: XdrAck) {
        log.trace { "${record.logName()} received for ack:$ack processing" }
        // Returns at once. The timer context starts only when this block runs, so time spent
        // waiting for `addAckDispatcher` is not counted.
        CoroutineScope(addAckDispatcher).launch {
            val item = XdrAckItem(record, ack, timer.time())
            orderXdrAcks.add(item)
        }
    }

    fun close() {
        closeAckChannel()
    }

    internal fun closeChannel(ctx: ChannelHandlerContext) {
        val channel = ctx.channel()
        // An already inactive channel is left alone; otherwise the close outcome is only logged,
        // never rethrown.
        if (!channel.isActive) {
            return
        }
        log.debug { ctx.logName() + " closing channel" }
        ctx.channel().close().addListener { f ->
            if (f.isSuccess) {
                log.trace { ctx.logName() + " closing channel success" }
            } else {
                log.error(f.cause()) { ctx.logName() + " closing channel failed" }
            }
        }
    }

    internal suspend fun writeAcks() {
        // A failing item is logged, recorded and closes the ack channel, but the `finally` block
        // still closes that item.
        for (xdrAckItem in orderXdrAcks.acks) {
            val (record, ack) = xdrAckItem
            try {
                writeAck(record, ack)
            } catch (e: Exception) {
                log.error(e, XdrAckWriterWriteAcksClosure2(record))
                errorRegistry.record(e)
                closeAckChannel(e)
            } finally {
                xdrAckItem.close()
            }
        }
        log.debug(XdrAckWriterWriteAcksClosure3)
    }

    private fun writeAck(record: XdrRecord, ack: XdrAck) {
        // Example: with `nextIndex` 4 and `record.index` 5, this throws and the counter stays at
        // 4.
        if (nextIndex != record.index) {
            throw Exception("expected index " + nextIndex + ", but got " + record.index)
        }
        // Advanced before the activity check, so an ack for a closed connection still uses up its
        // index.
        nextIndex++
        val ctx = record.ctx
        val channel = ctx.channel()
        if (!channel.isActive) {
            log.trace { record.logName() + " ack not written, connection is closed" }
            closeAckChannel(Exception("connection ${ctx.logName()} closed"))
            return
        }
        log.trace { "${record.logName()} writing ack:$ack" }

        val buf = ctx.alloc().buffer(xdrAckSize)
        fillBuf(buf, ack.onWireValue)
        // The write completes asynchronously. On failure the listener closes both the network
        // channel and the ack channel.
        ctx.channel().writeAndFlush(buf).addListener { f ->
            if (f.isSuccess) {
                log.trace { "${record.logName()} writing ack:$ack success" }
            } else {
                val e = f.cause()
                log.debug {
                    // Prefers the nested cause's message, falling back to the exception's own.
                    val msg = e.cause?.message ?: e.message
                    "${record.logName()} write ack:$ack failed, error: $msg"
                }
                errorRegistry.record(e)
                closeChannel(ctx)
                closeAckChannel(Exception(e))
            }
        }
    }

    internal fun closeAckChannel(cause: Exception? = null) {
        orderXdrAcks.closeAckChannelExceptionally(cause)
    }

    private fun fillBuf(buf: ByteBuf, resultCode: Int) {
        // Writes the 30-byte ack structure carrying the result code.
        buf.writeByte(2)
        buf.writeByte(3)
        repeat(5) {
            buf.writeByte(0)
        }
        buf.writeByte(22)
        buf.writeByte(22)
        buf.writeByte(0)
        buf.writeByte(0)
        buf.writeByte(0)
        buf.writeByte(0)
        // Written at byte offset 13. `writeByte` keeps only the low 8 bits of `resultCode`.
        buf.writeByte(resultCode)
        buf.writeInt(0)
        buf.writeInt(0)
        buf.writeInt(0)
        buf.writeShort(0)
        buf.writeShort(0)
    }
}
