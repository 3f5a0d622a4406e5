/*
 * Turns each buffer read from a Netty channel into an XdrRecord, tagged with an increasing index,
 * the ack writer and a response timer, and hands it to the TCP connect delegate. In channelActive
 * a listener is added to the channel's close future that closes the ack writer. So when
 * exceptionCaught records an error and closes the channel, the ack writer is closed too.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import ch.qos.logback.classic.Level
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.outbound.OutboundMetrics
import com.aerospike.connect.outbound.delegate.TcpConnectDelegate
import com.aerospike.connect.outbound.tcp.logName
import com.codahale.metrics.Timer
import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufInputStream
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import mu.KotlinLogging
import java.util.Base64
import javax.inject.Inject

class XdrInboundHandler @Inject constructor(
    private val connectDelegate: TcpConnectDelegate,
    private val ackWriter: XdrAckWriter,
    metricRegistry: AerospikeMetricRegistry,
    private val errorRegistry: ErrorRegistry,
    private val outboundMetrics: OutboundMetrics
) : ChannelInboundHandlerAdapter() {

    companion object {
        private val log = KotlinLogging.logger(XdrInboundHandlerCompanionLogClosure)
    }

    private var recordIndex = 0L

    private val base64Encoding: Timer by lazy {
        metricRegistry.timer("base64-encoding", Level.TRACE)
    }

    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        msg as ByteBuf
        // The stream releases the buffer when it is closed, so whoever closes the record's stream
        // is responsible for the release.
        val stream = ByteBufInputStream(msg, true)  // true to release when done

        val nextIndex = nextIndex()
        val record = XdrRecord(ctx, ackWriter, nextIndex, stream, outboundMetrics.responseTimer())

        log.trace(XdrInboundHandlerChannelReadClosure(this, record, msg))

        connectDelegate.process(record)
    }

    override fun channelActive(ctx: ChannelHandlerContext) {
        ctx.channel().closeFuture().addListener { ackWriter.close() }

        super.channelActive(ctx)
    }

    internal fun base64(buf: ByteBuf): String {
        base64Encoding.time().use {
            // Read the bytes without moving the reader index
            buf.markReaderIndex()
            val bytes = ByteArray(buf.readableBytes())
            buf.readBytes(bytes)
            buf.resetReaderIndex()
            return String(Base64.getEncoder().encode(bytes))
        }
    }

    /**
     * This is a post-increment, so the first record gets 0 and the next gets 1.
     */
    private fun nextIndex() = recordIndex++

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        errorRegistry.record(cause)
        log.debug { "${logName(ctx)} closing channel, error:${cause.message}" }
        ctx.close()
    }

    private fun logName(ctx: ChannelHandlerContext): String = ctx.logName()
}
