/*
 * Builds the Netty pipeline for each accepted XDR socket. It counts the connection as created and
 * asks XdrTls whether this channel uses TLS. It then appends handlers in order: optional TLS, the
 * shared records rate calculator, then a new frame decoder, rate controller and inbound handler
 * per channel, and a last adapter that counts the connection closed.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.outbound.OutboundMetrics
import com.aerospike.connect.outbound.tcp.decoder.XdrFrameDecoder
import com.aerospike.connect.outbound.tcp.logName
import com.aerospike.connect.outbound.tcp.tls.XdrTls
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelInitializer
import io.netty.channel.socket.SocketChannel
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import mu.KotlinLogging

/**
 * Component used to initialize an XDR channel.
 * It initializes an XDR channel when it is created.
 */
@Singleton
class XdrChannelInitializer @Inject constructor(
    private val xdrTls: XdrTls,
    private val xdrInboundHandler: Provider<XdrInboundHandler>,
    private val xdrFrameDecoder: Provider<XdrFrameDecoder>,
    private val recordsRateCalculator: RecordsRateCalculatorHandler,
    private val recordsRateController: Provider<RecordsRateControllerHandler>,
    outboundMetrics: OutboundMetrics
) : ChannelInitializer<SocketChannel>() {

    private val xdrConnectionMetric = outboundMetrics.xdrConnectionMetric

    override fun initChannel(ch: SocketChannel) {
        log.debug { "${ch.logName()} initializing channel" }
        xdrConnectionMetric.connectionCreated()
        // The TLS decision is made per channel, before any handler is added, so the TLS handler
        // sits first and decrypts bytes before the rate calculator reads them.
        val enableTls = xdrTls.enableTls(ch)
        initChannel(ch, enableTls)
    }

    private fun initChannel(ch: SocketChannel, enableTls: Boolean) {
        if (enableTls) {
            log.trace { "${ch.logName()} add tls to pipeline " }
            val pipeline = ch.pipeline()
            val alloc = ch.alloc()
            pipeline.addLast(xdrTls.newHandler(alloc))
        }
        // This one injected instance is added to every channel's pipeline, unlike the
        // Provider-supplied handlers below.
        ch.pipeline().addLast(recordsRateCalculator)

        log.trace { "${ch.logName()} add frame decoder to pipeline" }
        ch.pipeline().addLast(xdrFrameDecoder.get())

        ch.pipeline().addLast(recordsRateController.get())

        log.trace { "${ch.logName()} add XdrInboundHandler to pipeline" }
        ch.pipeline().addLast(xdrInboundHandler.get())

        // Sits at the tail, so it sees channelInactive only after the earlier handlers pass it on,
        // which pairs each connectionCreated with one connectionClosed.
        ch.pipeline().addLast(object : ChannelInboundHandlerAdapter() {
            override fun channelInactive(ctx: ChannelHandlerContext) {
                xdrConnectionMetric.connectionClosed()
                ctx.fireChannelInactive()
            }
        })
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
