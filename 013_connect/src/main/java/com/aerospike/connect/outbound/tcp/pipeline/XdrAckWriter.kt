/*
 * Sends each record's acknowledgement back over the record's own network connection. ack() hands
 * each record and ack pair to OrderXdrAcks on one dispatcher. A worker started at construction on
 * a second dispatcher reads orderXdrAcks.acks and writes the acks one at a time. The writer tracks
 * the next record index it expects, starting at startIndex. An out-of-sequence record, an inactive
 * connection or a failed write closes the ack stream through closeAckChannel, passing the cause.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.outbound.OutboundMetrics
import com.aerospike.connect.outbound.XdrAck
import com.aerospike.connect.outbound.tcp.logName
import com.google.inject.name.Named
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.util.concurrent.Future
import io.netty.util.concurrent.GenericFutureListener
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch
import mu.KLogger
import mu.KotlinLogging

class XdrAckWriter @Inject constructor(
    /**
     * sets next record index to [startIndex]
     * launches write acks worker that redirects ack objects to their corresponding connections
     */
    @Suppress("MemberVisibilityCanBePrivate")
    internal val errorRegistry: ErrorRegistry,
    private val orderXdrAcks: OrderXdrAcks,
    private val outboundMetrics: OutboundMetrics,
    @Named(ORDER_ACKS_DISPATCHER)
    private val addAckDispatcher: ExecutorCoroutineDispatcher,
    @Named(WRITE_ACKS_DISPATCHER)
    private val writeAckDispatcher: ExecutorCoroutineDispatcher
) {
    companion object {
        internal val log: KLogger = KotlinLogging.logger {}

        /**
         * First record index the writer expects; nextIndex starts from this value.
         */
        const val startIndex: Long = 0

        const val ORDER_ACKS_DISPATCHER = "com.aerospike.connect.outbound.tcp.pipeline.XdrAckWriter.ORDER_ACKS_DISPATCHER"
        const val WRITE_ACKS_DISPATCHER = "com.aerospike.connect.outbound.tcp.pipeline.XdrAckWriter.WRITE_ACKS_DISPATCHER"
        /**
         * Bytes allocated per ack, and fillBuf writes exactly this many: 14 single bytes, three
         * 4-byte ints and two 2-byte shorts.
         */
        const val xdrAckSize = 30
    }
    /**
     * Only writeAck changes this, and it adds one for every ack it takes, including acks dropped
     * because their connection is inactive.
     */
    private var nextIndex = startIndex
    init {
        log.debug{"launching write acks"}
        // The launched worker finishes only when the loop over orderXdrAcks.acks ends.
        CoroutineScope(writeAckDispatcher).launch {
            writeAcks()
        }
    }
    fun ack(record: XdrRecord, ack: XdrAck) {
        log.trace{"${record.logName()} received for ack:$ack processing"}
        // Returns at once, and the item is added later; the timer is read from the metrics inside
        // the coroutine.
        CoroutineScope(addAckDispatcher).launch {
            val timer = outboundMetrics.ackQueueTimer
            orderXdrAcks.add(XdrAckItem(record, ack, timer))
        }
    }
    fun close() {
        closeAckChannel()
    }
    internal fun closeChannel(ctx: ChannelHandlerContext) {
        val channel = ctx.channel()
        // An inactive channel is left alone and gets no close listener.
        if (!channel.isActive) {
            return
        }
        log.debug{"${ctx.logName()} closing channel"}
        ctx.channel().close().addListener(GenericFutureListener<Future<in Void>> { future ->
            if (future.isSuccess) {
                log.trace{"${ctx.logName()} closing channel success"}
            } else {
                log.error(future.cause()){"${ctx.logName()} closing channel failed"}
            }
        })
    }
    internal suspend fun writeAcks() {
        for (item in orderXdrAcks.acks) {
            // The destructuring takes the record and the ack, and the timer stays inside the item.
            val (record, ack) = item
            try {
                writeAck(record, ack)
            } catch (e: Exception) {
                log.error(e){"${record.logName()} ack writer"}
                errorRegistry.record(e)
                closeAckChannel(e)
            } finally {
                // Runs whether the write succeeded or threw.
                item.close()
            }
        }
        log.debug{"ack writes worker exiting"}
    }

    private fun writeAck(record: XdrRecord, ack: XdrAck) {
        // Example: after acks for indices 0 and 1, nextIndex is 2, so a record with index 3 throws
        // here and nextIndex stays 2.
        if (nextIndex != record.index) {
            throw Exception("expected index $nextIndex, but got ${record.index}")
        }
        nextIndex++
        val ctx = record.ctx
        val channel = ctx.channel()
        // The index has already moved on, so the following record is still checked against the
        // right value even though this ack is dropped.
        if (!channel.isActive) {
            log.trace{"${record.logName()} ack not written, connection is closed"}
            closeAckChannel(Exception("connection ${ctx.logName()} closed"))
            return
        }
        log.trace{"${record.logName()} writing ack:$ack"}
        val buf = ctx.alloc().buffer(xdrAckSize)
        fillBuf(buf, ack.onWireValue)
        // The result arrives later, after writeAck has returned, so write failures never reach the
        // catch in writeAcks and are handled here.
        ctx.channel().writeAndFlush(buf).addListener(GenericFutureListener<Future<in Void>> { future ->
            if (future.isSuccess) {
                log.trace{"${record.logName()} writing ack:$ack success"}
            } else {
                val e = future.cause()
                log.debug{"${record.logName()} write ack:$ack failed, error: ${e.cause?.message ?: e.message}"}
                errorRegistry.record(e)
                closeChannel(ctx)
                // Wraps the Throwable so it matches the Exception parameter of closeAckChannel.
                closeAckChannel(Exception(e))
            }
        })
    }

    /**
     * close ack channel
     */
    internal fun closeAckChannel(cause: Exception? = null) {
        orderXdrAcks.closeAckChannelExceptionally(cause)
    }
    /**
     * fill the [buf] byte buffer with the xdr ack command
     */
    private fun fillBuf(
        buf: ByteBuf,
        resultCode: Int
    ) {
        // Every byte is fixed except the result code; writeByte keeps only the low 8 bits of
        // resultCode.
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
        buf.writeByte(resultCode)
        buf.writeInt(0)
        buf.writeInt(0)
        buf.writeInt(0)
        buf.writeShort(0)
        buf.writeShort(0)
    }
}
