package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.outbound.OutboundMetrics
import com.aerospike.connect.outbound.delegate.TcpConnectDelegate
import com.aerospike.connect.outbound.tcp.logName
import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufInputStream
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.util.concurrent.Future
import io.netty.util.concurrent.GenericFutureListener
import java.util.Base64
import javax.inject.Inject
import mu.KotlinLogging

/**
 * Inbound channel handler for an XDR channel.
 * This handler reads the incoming bytes into a new [XdrRecord] and then passes
 * the record to the [TcpConnectDelegate].
 * Each record carries the [XdrAckWriter] used to write its acknowledgement back to the channel.
 * When the channel is closed then it closes the [XdrAckWriter].
 */
class XdrInboundHandler @Inject constructor(
    private val connectDelegate: TcpConnectDelegate,
    private val ackWriter: XdrAckWriter,
    private val errorRegistry: ErrorRegistry,
    private val outboundMetrics: OutboundMetrics
) : ChannelInboundHandlerAdapter() {

    /**
     * Counts records read by this handler instance. The first record gets index 0.
     */
    private var recordIndex: Long = 0

    /**
     * Read the incoming bytes to a new [XdrRecord] and pass the record to delegate.
     */
    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        // A message that is not a ByteBuf throws here, and Netty routes that to exceptionCaught.
        val buf = msg as ByteBuf
        // With releaseOnClose true, closing the stream releases buf. From here the record owns the
        // buffer.
        val stream = ByteBufInputStream(buf, true)
        val record = XdrRecord(
            ctx = ctx,
            ackWriter = ackWriter,
            index = nextIndex(),
            input = stream,
            timer = outboundMetrics.responseTimer
        )
        // The lambda runs only when trace is enabled, so the base64 copy is skipped otherwise.
        log.trace { "${record.logName()} read record ${base64(buf)}" }

        connectDelegate.process(record)
    }

    override fun channelActive(ctx: ChannelHandlerContext) {
        // Closing the ack writer is tied to the channel's close, whatever causes the close.
        ctx.channel().closeFuture()
            .addListener(object : GenericFutureListener<Future<in Void>> {
                override fun operationComplete(future: Future<in Void>) {
                    ackWriter.close() // stop writing acks when channel is closed
                }
            })
        super.channelActive(ctx)
    }

    /**
     * Convert byte buffer to a base 64 string.
     */
    internal fun base64(buf: ByteBuf): String {
        val recordEncodingTimer = outboundMetrics.recordEncodingTimer
        // The timer is stopped even if reading the buffer throws.
        try {
            // Mark and reset leave the reader index where it was, so the record's stream still
            // reads every byte.
            buf.markReaderIndex()
            val array = ByteArray(buf.readableBytes())
            buf.readBytes(array)
            buf.resetReaderIndex()
            return Base64.getEncoder().encode(array).toString(Charsets.UTF_8)
        } finally {
            recordEncodingTimer.stop()
        }
    }

    private fun nextIndex(): Long {
        // Post-increment returns the current value and then advances, giving 0, 1, 2, ...
        return recordIndex++
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        errorRegistry.record(cause)
        log.debug { "${logName(ctx)} closing channel, error:${cause.message}" }
        // Any error closes the channel, which triggers the close listener that closes the ack
        // writer.
        ctx.close()
    }

    private fun logName(ctx: ChannelHandlerContext): String {
        return ctx.logName()
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
