/*
 * Turns each decoded frame into an `XdrRecord` and passes it to the connect delegate as a
 * `TcpXdrExchange`. The record carries the channel context, the ack writer, a sequence index and a
 * stream over the frame bytes. With debug logging, it also stops the arrival timer that the
 * channel initializer stored on the channel. Writes are flushed at the end of each read batch. The
 * ack writer is closed once the channel's close future completes.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.outbound.OutboundMetrics
import com.aerospike.connect.outbound.delegate.ConnectDelegate
import com.aerospike.connect.outbound.delegate.TcpXdrExchange
import com.aerospike.connect.outbound.tcp.logName
import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufInputStream
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.util.AttributeKey
import com.codahale.metrics.Timer

import jakarta.inject.Inject

import java.util.Base64

import kotlin.text.Charsets

class XdrInboundHandler @Inject constructor(internal val connectDelegate: ConnectDelegate, private val ackWriter: XdrAckWriter, private val errorRegistry: ErrorRegistry, private val outboundMetrics: OutboundMetrics) : ChannelInboundHandlerAdapter() {

    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * Starts at 0 and is incremented for each frame, so the first three frames read get indexes 0,
     * 1 and 2.
     */
    private var recordIndex = 0L

    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        if (log.isDebugEnabled) {
            val key = AttributeKey.valueOf<Any>("RecordArrivalTime")
            // Taking the value and clearing it lets the initializer's time-tracking handler stamp
            // the next frame.
            val startTime: Timer.Context? = ctx.channel().attr(key).getAndSet(null) as Timer.Context?;
            if (startTime != null) {
                startTime.stop();
            }
        }
        msg as ByteBuf;
        // The stream is created with release-on-close, so the frame's buffer is released when
        // `XdrRecord.close` closes the stream.
        val xdrRecord = XdrRecord(ctx, ackWriter, nextIndex(), ByteBufInputStream(msg, true), msg.readableBytes())
        log.trace { "${xdrRecord.logName()} read record ${msg.base64()}"}
        connectDelegate.process(TcpXdrExchange(xdrRecord))
    }

    override fun channelActive(ctx: ChannelHandlerContext) {
        // Asks the channel for its first read explicitly when it becomes active.
        ctx.channel().read();
        ctx.channel().closeFuture().addListener(ChannelFutureListener {
            // Tied to the close future, so the ack writer is closed whichever way the channel
            // ends.
            ackWriter.close()
        });
        super.channelActive(ctx);
    }

    override fun channelReadComplete(ctx: ChannelHandlerContext) {
        // One flush per read batch sends any writes queued while the batch was processed.
        ctx.flush();
        super.channelReadComplete(ctx);
    }

    @Deprecated("Deprecated in Java")
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        errorRegistry.record(cause)
        log.debug { "${ctx.logName()} closing channel, error:${cause.message}" }
        if (ctx.channel().isActive) {
            ctx.close()
        }
    }

    private fun ByteBuf.base64():String
    {
        val timer = outboundMetrics.recordEncodingTimer
        try {
            // Marking and resetting the reader index leaves the bytes unread, so the record's
            // input stream still sees the whole frame.
            this.markReaderIndex()
            val array = ByteArray(this.readableBytes())
            this.readBytes(array)
            this.resetReaderIndex()
            return Base64.getEncoder().encode(array).toString(Charsets.UTF_8)
        } finally {
            timer.stop()
        }

    }

    private fun nextIndex():Long = recordIndex++


}
