/*
 * Turns each decoded frame into an XdrRecord carrying a per-channel sequence index and hands it to
 * the ConnectDelegate for processing. The record wraps the frame in a stream that releases the
 * buffer when closed. The record also carries the ack writer; that writer is closed when the
 * channel's close future completes. Errors are recorded and close the channel.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.outbound.OutboundMetrics
import com.aerospike.connect.outbound.delegate.ConnectDelegate
import com.aerospike.connect.outbound.delegate.TcpXdrExchange
import com.aerospike.connect.outbound.tcp.logName

import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufInputStream
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter

import java.util.Base64

import javax.inject.Inject

import kotlin.text.Charsets

import mu.KotlinLogging

class XdrInboundHandler @Inject constructor(
    private val connectDelegate: ConnectDelegate,
    private val ackWriter: XdrAckWriter,
    private val errorRegistry: ErrorRegistry,
    private val outboundMetrics: OutboundMetrics
) : ChannelInboundHandlerAdapter() {

    /**
     * Sequence number for records on this handler's channel, starting at 0.
     */
    private var recordIndex = 0L

    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        val buf = msg as ByteBuf
        // The readable length is taken before the stream is read. Passing true makes closing the
        // stream release the buffer, which happens in XdrRecord.close.
        val record = XdrRecord(ctx, ackWriter, nextIndex(), ByteBufInputStream(buf, true), buf.readableBytes())
        // The lambda, and so the Base64 encoding, runs only when trace logging is enabled.
        log.trace { "${record.logName()} read record ${buf.base64()}" }
        connectDelegate.process(TcpXdrExchange(record))
    }

    override fun channelActive(ctx: ChannelHandlerContext) {
        // Ties the ack writer's lifetime to the channel: it is closed once the channel closes.
        ctx.channel().closeFuture().addListener { ackWriter.close() }
        super.channelActive(ctx)
    }

    /**
     * Encodes the readable bytes without consuming them; for example, 10 readable bytes give a
     * 16-character string.
     */
    private fun ByteBuf.base64(): String {
        val encodingTimer = outboundMetrics.recordEncodingTimer

        return try {
            // Reader index is restored so the buffer can still be consumed.
            markReaderIndex()
            val byteArray = ByteArray(readableBytes())
            readBytes(byteArray)
            resetReaderIndex()
            Base64.getEncoder().encode(byteArray).toString(Charsets.UTF_8)
        } finally {
            // The timer is stopped even if encoding throws.
            encodingTimer.stop()
        }
    }

    /**
     * Post-increment: returns the current value, so records get 0, 1, 2, and so on.
     */
    private fun nextIndex() = recordIndex++

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        errorRegistry.record(cause)
        log.debug { "${logName(ctx)} closing channel, error:${cause.message}" }
        ctx.close()
    }

    private fun logName(ctx: ChannelHandlerContext) = ctx.logName()

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
