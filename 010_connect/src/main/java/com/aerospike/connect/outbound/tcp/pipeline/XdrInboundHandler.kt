/*
 * Receives each decoded frame as a ByteBuf and wraps it in an XdrRecord. The record carries the
 * channel context, the ack writer, a sequence number, an input stream over the bytes and a started
 * response timer. It is then handed to the connect delegate. When the channel closes, the ack
 * writer is closed. Any pipeline exception is recorded and closes the channel.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import ch.qos.logback.classic.Level
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.outbound.OutboundMetrics
import com.aerospike.connect.outbound.delegate.TcpConnectDelegate
import com.aerospike.connect.outbound.tcp.logName
import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufInputStream
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import java.util.Base64
import javax.inject.Inject
import kotlin.text.Charsets
import mu.KLogger
import mu.KotlinLogging

class XdrInboundHandler @Inject constructor(
    private val connectDelegate: TcpConnectDelegate,
    private val ackWriter: XdrAckWriter,
    metricRegistry: AerospikeMetricRegistry,
    private val errorRegistry: ErrorRegistry,
    private val outboundMetrics: OutboundMetrics,
) : ChannelInboundHandlerAdapter() {
    /**
     * Sequence number for records read by this handler, starting at 0 and advanced only from
     * channelRead.
     */
    private var recordIndex = 0L
    private
    val base64Encoding by lazy { metricRegistry.timer("base64-encoding", Level.TRACE) }

    override
    fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        val buf = msg as ByteBuf
        // releaseOnClose is true, so the buffer is released when the record's stream is closed,
        // not here.
        val inputStream = ByteBufInputStream(buf, true)
        val record = XdrRecord(
            ctx = ctx,
            ackWriter = ackWriter,
            index = nextIndex(),
            input = inputStream,
            timer = outboundMetrics.responseTimer(),
        )
        // Inside the lazy message, so base64 encoding and its timer run only when trace logging is
        // enabled.
        log.trace { "${record.logName()} read record ${base64(buf)}" }
        connectDelegate.process(record)
    }

    override
    fun channelActive(ctx: ChannelHandlerContext) {
        // Ties the ack writer's lifetime to the connection: it is closed whenever the channel
        // closes, for any cause.
        ctx.channel().closeFuture().addListener {
            ackWriter.close()
        }
        super.channelActive(ctx)
    }

    internal
    fun base64(buf: ByteBuf): String {
        val encodingTimer = base64Encoding.time()
        try {
            // Mark and reset leave the reader index unchanged, so the delegate still reads the
            // whole frame afterwards.
            buf.markReaderIndex()
            val array = ByteArray(buf.readableBytes())
            buf.readBytes(array)
            buf.resetReaderIndex()
            return Base64.getEncoder().encode(array).toString(Charsets.UTF_8)
        } finally {
            encodingTimer.stop()
        }
    }

    private
    /**
     * Post-increment returns the current value, so the first record gets 0, the next 1.
     */
    fun nextIndex() = recordIndex++

    override
    fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        errorRegistry.record(cause)
        log.debug { "${logName(ctx)} closing channel, error:${cause.message}" }
        ctx.close()
    }

    private
    fun logName(ctx: ChannelHandlerContext) = ctx.logName()

    companion object {
        private val log: KLogger = KotlinLogging.logger {}
    }
}
