/*
 * Builds the Netty pipeline for each accepted XDR socket and counts connections as they open and
 * close. In order, it adds a read timeout, then an optional TLS handler, then (only with debug
 * logging) a handler that stamps the arrival time of a frame. After those come the frame decoder,
 * the `XdrInboundHandler` running on a separate executor group, and a tail handler. TLS sits ahead
 * of the decoder, so frames are decoded from decrypted bytes. The tail handler records the close
 * in the connection metric and closes the channel on errors. Each channel's inbound handler
 * exposes a `ConnectDelegate`, and these are collected in `connectDelegates` for the whole
 * listener.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.outbound.OutboundMetrics
import com.aerospike.connect.outbound.delegate.ConnectDelegate
import com.aerospike.connect.outbound.tcp.logName
import com.aerospike.connect.outbound.tcp.decoder.XdrFrameDecoder
import com.aerospike.connect.outbound.tcp.tls.XdrTls
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelInitializer
import io.netty.channel.socket.SocketChannel
import io.netty.handler.timeout.ReadTimeoutHandler
import io.netty.util.AttributeKey
import io.netty.util.concurrent.DefaultEventExecutorGroup
import io.netty.util.concurrent.EventExecutorGroup
import java.util.concurrent.CopyOnWriteArrayList

import jakarta.inject.Inject
import jakarta.inject.Singleton

import javax.inject.Provider

@Singleton
class XdrChannelInitializer @Inject constructor(
    private val xdrTls: XdrTls,
    private val xdrInboundHandler: Provider<XdrInboundHandler>,
    private val xdrFrameDecoder: Provider<XdrFrameDecoder>,
    private val errorRegistry: ErrorRegistry,
    outboundMetrics: OutboundMetrics
) : ChannelInitializer<SocketChannel>() {

    private val xdrConnectionMetric = outboundMetrics.xdrConnectionMetric
    private val localOutboundMetrics = outboundMetrics

    /**
     * Sized at twice the processor count, so 8 processors give 16 executors; the inbound handler
     * is added with this group, so its callbacks run here rather than on the channel's I/O event
     * loop.
     */
    val group: EventExecutorGroup = DefaultEventExecutorGroup(2 * Runtime.getRuntime().availableProcessors())

    /**
     * Copy-on-write, so it can be read while channels on other threads add to it; `addIfAbsent`
     * keeps a delegate shared by several handlers from being listed twice.
     */
    internal val connectDelegates = CopyOnWriteArrayList<ConnectDelegate>()

    companion object {
        private val log = KotlinLogging.logger {}
    }


    override fun initChannel(ch: SocketChannel) {
        log.debug { "${ch.logName()} initializing channel" }
        // Counted before the pipeline is built; the matching `connectionClosed` comes from the
        // tail handler's `channelInactive`.
        xdrConnectionMetric.connectionCreated()
        initChannel(ch, xdrTls.enableTls(ch))
    }

    @Deprecated("Deprecated in Java")
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        // Reached when `initChannel` throws, including the wrapped TLS failure below; the error is
        // recorded with the channel's name and the half-built channel is closed.
        errorRegistry.record(Exception("${ctx.logName()} failed to initialize channel: ${cause.message}", cause))
        log.debug(cause) {"${ctx.logName()} failed to initialize channel: ${cause.message}" }
        ctx.close()
    }


    private fun initChannel(ch: SocketChannel, enableTls: Boolean) {

        log.trace { "Effective netty socket receiveBufferSize is ${ch.config().receiveBufferSize}"}

        with( ch.pipeline()) {
            // After 30 seconds with no inbound read, Netty fails the channel with a read-timeout
            // exception.
            addLast(ReadTimeoutHandler(30))
            if (enableTls) {
                log.trace { "${ch.logName()} add tls to pipeline "}
                try {
                    with(ch.pipeline()) {
                        addLast(
                            xdrTls.newHandler(ch.alloc())
                        )
                    }
                }
                catch(t: Throwable)
                {
                    // Propagates out of `initChannel`, so Netty routes it to this initializer's
                    // `exceptionCaught`.
                    throw Exception("failed to initialize ssl context: ${t.message}", t)
                }
            }
        }

        // The attribute set here is cleared by `XdrInboundHandler.channelRead` through
        // `getAndSet(null)`, which stops the timer.
        if (log.isDebugEnabled) {
            log.trace("${ch.logName()} - add time-tracking to pipeline ")
            with (ch.pipeline()) {
                addLast(object : ChannelInboundHandlerAdapter() {
                    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
                        // We may have multiple buffers from the frameDecoder for one original buffer, so we just track and stop for the first in the sequence
                        if (msg is ByteBuf) {
                            val key = AttributeKey.valueOf<Any>("RecordArrivalTime")
                            // Only the first buffer since the last clear is stamped, so later
                            // buffers that arrive before the handler consumes the stamp do not
                            // restart the measurement.
                            if (ctx.channel().attr(key).get() == null) {
                                ctx.channel().attr(key).set(localOutboundMetrics.getNetworkRead());
                            }
                        }
                        ctx.fireChannelRead(msg);
                    }
                })
            }
        }

        log.trace { "${ch.logName()} add frame decoder to pipeline"}
        // Fetched from the provider for each channel and placed after TLS, so it sees plaintext.
        ch.pipeline().addLast(xdrFrameDecoder.get())

        log.trace { "${ch.logName()} add XdrInboundHandler to pipeline"}
        val xdrInboundHandler = xdrInboundHandler.get()
        // The handler runs on `group`, not on the socket's event loop.
        ch.pipeline().addLast(group, xdrInboundHandler)
        connectDelegates.addIfAbsent(xdrInboundHandler.connectDelegate)

        ch.pipeline().addLast(object : ChannelInboundHandlerAdapter() {

            override fun channelInactive(ctx: ChannelHandlerContext) {
                // Balances the `connectionCreated` call made when the channel was initialized.
                xdrConnectionMetric.connectionClosed()
                ctx.fireChannelInactive()
            }

            @Deprecated("Deprecated in Java")
            override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
                errorRegistry.record(cause)
                log.debug { "${ctx.logName()} closing channel, error:${cause.message}" }
                // Only an active channel is closed, so an error on a channel that is already
                // closing does not close it again.
                if (ctx.channel().isActive()) {
                    ctx.close()
                }
            }
        })
    }
}
