/*
 * Builds the Netty pipeline for each accepted socket channel. It counts the connection, asks the
 * TLS component whether this channel needs TLS, then appends handlers in a fixed order. Inbound
 * bytes pass through optional TLS, the rate calculator, the frame decoder and the rate controller,
 * and end at the inbound handler. The calculator is one injected instance added to every channel.
 * The decoder, controller and inbound handler are fetched from providers for each channel.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.outbound.tcp.decoder.XdrFrameDecoder
import com.aerospike.connect.outbound.tcp.logName
import com.aerospike.connect.outbound.tcp.tls.XdrTls
import io.netty.channel.ChannelInitializer
import io.netty.channel.socket.SocketChannel
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import mu.KLogger
import mu.KotlinLogging

@Singleton
class XdrChannelInitializer @Inject constructor(
    private val xdrTls: XdrTls,
    private val xdrInboundHandler: Provider<XdrInboundHandler>,
    private val xdrFrameDecoder: Provider<XdrFrameDecoder>,
    private val recordsRateCalculator: RecordsRateCalculatorHandler,
    private val recordsRateController: Provider<RecordsRateControllerHandler>,
    metricRegistry: AerospikeMetricRegistry,
) : ChannelInitializer<SocketChannel>() {
    private
    /**
     * Marked once for each initialized channel, so its rate tracks new connections.
     */
    val connections = metricRegistry.meter("connections")

    override
    fun initChannel(ch: SocketChannel) {
        log.debug { "${ch.logName()} initializing channel" }
        connections.mark()
        val enableTls = xdrTls.enableTls(ch)
        initChannel(ch, enableTls)
    }

    private
    fun initChannel(ch: SocketChannel, enableTls: Boolean) {
        // TLS goes first so every later handler sees decrypted bytes.
        if (enableTls) {
            log.trace { "${ch.logName()} add tls to pipeline " }
            ch.pipeline().addLast(xdrTls.newHandler(ch.alloc()))
        }

        // This same instance joins every channel's pipeline, so Netty requires it to be sharable.
        ch.pipeline().addLast(recordsRateCalculator)

        log.trace { "${ch.logName()} add frame decoder to pipeline" }
        ch.pipeline().addLast(xdrFrameDecoder.get())

        ch.pipeline().addLast(recordsRateController.get())

        log.trace { "${ch.logName()} add XdrInboundHandler to pipeline" }
        ch.pipeline().addLast(xdrInboundHandler.get())
    }

    companion object {
        private val log: KLogger = KotlinLogging.logger {}
    }
}
