/*
 * Runs the Netty epoll TCP server that accepts XDR connections. Start validates the config, and
 * the SSL context when TLS is on, then builds a ServerBootstrap on the injected boss and worker
 * groups with XdrChannelInitializer as child handler. It then binds every clear-text and TLS
 * endpoint. The class is a Guice singleton, and start and stop are guarded by the instance lock
 * and the started flag, so repeated calls do nothing.
 */
package com.aerospike.connect.outbound.tcp

import com.aerospike.connect.logging.KLogger
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.manage.server.Binding
import com.aerospike.connect.outbound.delegate.ConnectDelegate
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.tcp.pipeline.XdrChannelInitializer
import com.aerospike.connect.outbound.tcp.tls.XdrTls
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelOption
import io.netty.channel.FixedRecvByteBufAllocator
import io.netty.channel.epoll.EpollEventLoopGroup
import io.netty.channel.epoll.EpollServerSocketChannel
import com.google.inject.name.Named

import jakarta.inject.Inject
import jakarta.inject.Singleton

@Singleton
class XdrTcpConnectServer @Inject constructor(
    private val serverConfig: ConnectServerConfig,
    private val xdrTls: XdrTls,
    private val xdrChannelInitializer: XdrChannelInitializer,
    @Named(XdrTcpConnectServer.NETTY_BOSS_GROUP) private val bossGroup: EpollEventLoopGroup,
    @Named(XdrTcpConnectServer.NETTY_WORKER_GROUP) private val workerGroup: EpollEventLoopGroup
) {
    /**
     * This is the same list the channel initializer uses, so callers see the delegates that serve
     * connections.
     */
    internal val connectDelegates: List<ConnectDelegate> = xdrChannelInitializer.connectDelegates

    companion object {
        private val log: KLogger = KotlinLogging.logger("server")

        internal const val NETTY_BOSS_GROUP = "com.aerospike.connect.outbound.tcp.TcpConnectServer.NETTY_BOSS_GROUP"
        internal const val NETTY_WORKER_GROUP = "com.aerospike.connect.outbound.tcp.TcpConnectServer.NETTY_WORKER_GROUP"
        internal const val CONNECT_DELEGATE_DISPATCHER =
            "com.aerospike.connect.outbound.tcp.TcpConnectServer.CONNECT_DELEGATE_DISPATCHER"

        internal const val NUM_CONNECT_DELEGATE_THREADS =
            "com.aerospike.connect.outbound.tcp.TcpConnectServer.NUM_CONNECT_DELEGATE_THREADS"
    }

    private var started = false

    fun start() {
        synchronized(this) {
            if (!started) {
                log.info { "starting ..." }
                serverConfig.validate()

                if (serverConfig.isTlsEnabled) {
                    try {
                        xdrTls.validateSslContext()
                    } catch (e: Exception) {
                        // Wraps any TLS validation failure with context, so start aborts before
                        // any port is bound.
                        throw Exception("invalid server TLS config - ${e.message}", e)
                    }
                }

                val server = ServerBootstrap().apply {
                    group(bossGroup, workerGroup)
                        .channel(EpollServerSocketChannel::class.java)
                        .option(ChannelOption.SO_REUSEADDR, true)
                        .option(ChannelOption.SO_BACKLOG, 128)
                        .childOption(ChannelOption.SO_KEEPALIVE, true)
                        .childOption(ChannelOption.AUTO_READ, false)
                        .childHandler(xdrChannelInitializer)
                        .also { serverBootstrap ->
                            serverConfig.socketReceiveBufferBytes?.let { receivedBufferBytes ->
                                serverBootstrap.childOption(
                                    ChannelOption.RCVBUF_ALLOCATOR,
                                    FixedRecvByteBufAllocator(receivedBufferBytes),
                                )
                                serverBootstrap.childOption(
                                    ChannelOption.SO_RCVBUF,
                                    receivedBufferBytes,
                                )
                            }
                        }
                }

                // Binding happens before started is set, so a failed bind throws out of start and
                // the server stays unstarted.
                bindAndListen(server)

                log.info { "started netty server with config ${server.config()}" }
                started = true
            }
        }
    }

    fun stop() {
        synchronized(this) {
            if (started) {
                log.info("shutting down")
                // Shuts the boss group first so no new connections are accepted, then the worker
                // group, blocking until each finishes.
                bossGroup.shutdownGracefully().sync()
                workerGroup.shutdownGracefully().sync()
                started = false
            }
        }
    }

    /**
     * Binds the same bootstrap to every endpoint, clear-text ports before TLS ports; sync waits
     * for each bind and rethrows its failure.
     */
    private fun bindAndListen(server: ServerBootstrap): List<ChannelFuture> {
        val channelFutures = mutableListOf<ChannelFuture>()

        if (serverConfig.isClearTextEnabled) {
            // Endpoints come from the configured addresses combined with the clear-text ports.
            for (address in Binding.getBindingEndpoints(serverConfig.addresses, serverConfig.ports)) {
                log.info { "binding clear text to $address" }
                val future = server.bind(address).sync()
                channelFutures.add(future)
                log.trace { "binding clear text to $address successful" }
            }
        }

        if (serverConfig.isTlsEnabled) {
            // TLS endpoints use the same addresses with the TLS ports and share the same child
            // handler.
            for (address in Binding.getBindingEndpoints(serverConfig.addresses, serverConfig.tls!!.ports)) {
                log.info { "binding tls to $address" }
                val future = server.bind(address).sync()
                channelFutures.add(future)
                log.trace { "binding tls to $address successful" }
            }
        }

        return channelFutures
    }
}
