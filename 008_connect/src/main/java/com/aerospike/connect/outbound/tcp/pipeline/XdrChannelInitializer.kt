/*
 * Sets up the channel pipeline for each accepted XDR socket connection, in this order: optional
 * TLS, the frame decoder, the XdrInboundHandler, and a hook that records closed connections.
 * Inbound bytes pass through them in that order, so the handler receives decrypted, framed
 * buffers. Each new channel is counted as created before its pipeline is built. It is counted as
 * closed when it goes inactive. Setup failures reach exceptionCaught, which records the error and
 * closes the channel.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.metrics.ConnectionMetric
import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.outbound.OutboundMetrics
import com.aerospike.connect.outbound.tcp.logName
import com.aerospike.connect.outbound.tcp.decoder.XdrFrameDecoder
import com.aerospike.connect.outbound.tcp.tls.XdrTls

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelInitializer
import io.netty.channel.socket.SocketChannel

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

import mu.KotlinLogging

@Singleton
class XdrChannelInitializer @Inject constructor(
    private val xdrTls: XdrTls,
    private val xdrInboundHandler: Provider<XdrInboundHandler>,
    private val xdrFrameDecoder: Provider<XdrFrameDecoder>,
    private val errorRegistry: ErrorRegistry,
    outboundMetrics: OutboundMetrics
) : ChannelInitializer<SocketChannel>() {

    private val xdrConnectionMetric: ConnectionMetric = outboundMetrics.xdrConnectionMetric

    /**
     * Netty calls this once per newly registered channel; the TLS decision comes from xdrTls for
     * that specific channel.
     */
    override fun initChannel(ch: SocketChannel) {
        log.debug { "${ch.logName()} initializing channel" }
        xdrConnectionMetric.connectionCreated()
        initChannel(ch, xdrTls.enableTls(ch))
    }

    /**
     * Handles exceptions thrown during pipeline setup, including the wrapped TLS failure from the
     * private initChannel.
     */
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        errorRegistry.record(Exception("${ctx.logName()} failed to initialize channel: ${cause.message}", cause))
        log.debug(cause) { "${ctx.logName()} failed to initialize channel: ${cause.message}" }
        ctx.close()
    }

    /**
     * Handler order matters: TLS must come first so the decoder sees plaintext, and the decoder
     * must precede the inbound handler, which casts each message to a ByteBuf frame.
     */
    private fun initChannel(ch: SocketChannel, enableTls: Boolean) {
        if (enableTls) {
            log.trace { "${ch.logName()} add tls to pipeline " }

            try {
                ch.pipeline().addLast(xdrTls.newHandler(ch.alloc()))
            } catch (t: Throwable) {
                // Any failure building the TLS handler is rethrown with context, which leads to
                // exceptionCaught and the channel being closed.
                throw Exception("failed to initialize ssl context: ${t.message}", t)
            }
        }

        log.trace { "${ch.logName()} add frame decoder to pipeline" }
        // Decoder and handler are requested from their providers for each channel rather than held
        // as fields.
        ch.pipeline().addLast(xdrFrameDecoder.get())

        log.trace { "${ch.logName()} add XdrInboundHandler to pipeline" }
        ch.pipeline().addLast(xdrInboundHandler.get())

        // Records the connection as closed once the channel goes inactive.
        ch.pipeline().addLast(object : ChannelInboundHandlerAdapter() {
            override fun channelInactive(ctx: ChannelHandlerContext) {
                xdrConnectionMetric.connectionClosed()
                // Propagating the event lets later or default handling of inactivity still run.
                ctx.fireChannelInactive()
            }
        })
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
