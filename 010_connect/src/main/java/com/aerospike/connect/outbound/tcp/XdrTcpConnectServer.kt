/*
 * Runs a Netty TCP server on epoll event loops for XDR traffic. start validates the server config
 * and, when TLS is on, the TLS context, then builds a ServerBootstrap from the injected boss and
 * worker groups and channel initializer and binds the clear-text and TLS endpoints. start and stop
 * lock on the instance and check the started flag, so a repeated call does nothing. stop shuts
 * both event-loop groups down gracefully and waits for them.
 */
package com.aerospike.connect.outbound.tcp

import com.aerospike.connect.metrics.Ticker
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.tcp.pipeline.XdrChannelInitializer
import com.aerospike.connect.outbound.tcp.tls.XdrTls
import com.google.inject.name.Named
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelFuture
import io.netty.channel.epoll.EpollEventLoopGroup
import io.netty.channel.epoll.EpollServerSocketChannel
import javax.inject.Inject
import javax.inject.Singleton
import mu.KotlinLogging

@Singleton
internal class XdrTcpConnectServer @Inject constructor(
    private val serverConfig: ConnectServerConfig,
    private val xdrTls: XdrTls,
    private val ticker: Ticker,
    private val xdrChannelInitializer: XdrChannelInitializer,
    @Named(XdrTcpConnectServer.NETTY_BOSS_GROUP)
    private val bossGroup: EpollEventLoopGroup,
    @Named(XdrTcpConnectServer.NETTY_WORKER_GROUP)
    private val workerGroup: EpollEventLoopGroup
) {
    companion object {
        const val NETTY_BOSS_GROUP = "com.aerospike.connect.outbound.tcp.TcpConnectServer.NETTY_BOSS_GROUP"
        const val NETTY_WORKER_GROUP = "com.aerospike.connect.outbound.tcp.TcpConnectServer.NETTY_WORKER_GROUP"
        const val CONNECT_DELEGATE_DISPATCHER = "com.aerospike.connect.outbound.tcp.TcpConnectServer.CONNECT_DELEGATE_DISPATCHER"
        const val NUM_CONNECT_DELEGATE_THREADS = "com.aerospike.connect.outbound.tcp.TcpConnectServer.NUM_CONNECT_DELEGATE_THREADS"

        private val log = KotlinLogging.logger("server")
    }

    /**
     * Only read or written under the instance lock; it turns true only after every bind succeeds,
     * so a throw during validation or binding leaves it false.
     */
    private var started: Boolean = false

    fun start() {
        synchronized(this@XdrTcpConnectServer) {
            if (!started) {
                log.info { "starting ..." }

                // validate config
                serverConfig.validate()

                if (serverConfig.isTlsEnabled()) {
                    // validate tls config
                    xdrTls.validateSslContext()
                }

                // The boss group accepts connections and the worker group serves the accepted
                // channels, each of which xdrChannelInitializer sets up.
                val bootstrap = ServerBootstrap()
                bootstrap
                    .group(bossGroup, workerGroup)
                    .channel(EpollServerSocketChannel::class.java)
                    .childHandler(xdrChannelInitializer)

                bindAndListen(bootstrap)

                log.info { "started netty server with config ${bootstrap.config()}" }

                started = true
            }
        }
    }

    fun stop() {
        synchronized(this@XdrTcpConnectServer) {
            if (started) {
                log.info("shutting down")
                // Boss first, so no new connections are accepted while workers drain; sync blocks
                // until each group ends.
                bossGroup.shutdownGracefully().sync()
                workerGroup.shutdownGracefully().sync()
                started = false
            }
        }
    }


    private fun bindAndListen(server: ServerBootstrap): List<ChannelFuture> {
        val channelFutures = ArrayList<ChannelFuture>()
        if (serverConfig.isClearTextEnabled()) {
            // The !! throws if clear text is enabled but no port is set; each endpoint from
            // getBindingEndpoints gets its own bind.
            for (endpoint in TcpConnectServer.getBindingEndpoints(serverConfig.address, serverConfig.port!!)) {
                log.info { "binding clear text to $endpoint" }
                // sync blocks and rethrows a bind failure, so start stops at the first failed
                // endpoint while earlier ones stay bound.
                val future = server.bind(endpoint).sync()
                channelFutures.add(future)
                log.trace { "binding clear text to $endpoint successful" }
            }
        }

        if (serverConfig.isTlsEnabled()) {
            // TLS endpoints bind on the same bootstrap, sharing its handler and groups, using the
            // TLS port.
            for (endpoint in TcpConnectServer.getBindingEndpoints(
                serverConfig.address,
                serverConfig.tls!!.port
            )) {
                log.info { "binding tls to $endpoint" }
                val future = server.bind(endpoint).sync()
                channelFutures.add(future)
                log.trace { "binding tls to $endpoint successful" }
            }
        }

        return channelFutures
    }
}
