/*
 * Runs an epoll-based Netty server that accepts XDR connections on clear-text and TLS endpoints
 * built from ConnectServerConfig. start validates the config (and the SSL context when TLS is
 * enabled), builds one ServerBootstrap whose child handler is XdrChannelInitializer, and binds
 * every configured endpoint. stop shuts down the injected boss and worker groups. A started flag,
 * checked under the instance lock, makes repeated start or stop calls do nothing.
 */
package com.aerospike.connect.outbound.tcp

import com.aerospike.connect.metrics.Ticker
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.tcp.pipeline.XdrChannelInitializer
import com.aerospike.connect.outbound.tcp.tls.XdrTls
import com.google.inject.name.Named
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelOption
import io.netty.channel.epoll.EpollEventLoopGroup
import io.netty.channel.epoll.EpollServerSocketChannel
import javax.inject.Inject
import javax.inject.Singleton
import mu.KotlinLogging

@Singleton
class XdrTcpConnectServer @Inject constructor(
    private val serverConfig: ConnectServerConfig,
    private val xdrTls: XdrTls,
    private val ticker: Ticker,
    private val xdrChannelInitializer: XdrChannelInitializer,

    @Named(NETTY_BOSS_GROUP)
    private val bossGroup: EpollEventLoopGroup,
    @Named(NETTY_WORKER_GROUP)
    private val workerGroup: EpollEventLoopGroup,

) {
    companion object {
        private val log = KotlinLogging.logger("server")

        const val NETTY_BOSS_GROUP = "com.aerospike.connect.outbound.tcp.TcpConnectServer.NETTY_BOSS_GROUP"
        const val NETTY_WORKER_GROUP = "com.aerospike.connect.outbound.tcp.TcpConnectServer.NETTY_WORKER_GROUP"

        const val CONNECT_DELEGATE_DISPATCHER =
            "com.aerospike.connect.outbound.tcp.TcpConnectServer.CONNECT_DELEGATE_DISPATCHER"
        const val NUM_CONNECT_DELEGATE_THREADS =
            "com.aerospike.connect.outbound.tcp.TcpConnectServer.NUM_CONNECT_DELEGATE_THREADS"
    }

    /**
     * Read and written only inside synchronized(this). It is set only after all binds succeed, so
     * a start that throws leaves it false.
     */
    private var started = false

    fun start(): Unit = synchronized(this) {
        if (started) return
        log.info { "starting ..." }
        serverConfig.validate()
        if (serverConfig.isTlsEnabled) {
            try {
                xdrTls.validateSslContext()
            } catch (e: Exception) {
                // Rewraps the failure so the message points at the server TLS config, keeping the
                // original exception as the cause.
                throw Exception("invalid server TLS config - ${e.message}", e)
            }
        }

        // Configure Netty server
        val server = ServerBootstrap().apply {
            // The boss group accepts connections and the worker group serves them. SO_REUSEADDR
            // lets the ports be bound again while old sockets linger in TIME_WAIT.
            group(bossGroup, workerGroup).channel(EpollServerSocketChannel::class.java)
                .option(ChannelOption.SO_REUSEADDR, true).childHandler(xdrChannelInitializer)
        }
        bindAndListen(server)
        log.info { "started netty server with config ${server.config()}" }
        started = true
    }

    fun stop() = synchronized(this) {
        if (started) {
            log.info("shutting down")
            // sync blocks until each group has terminated. The boss group goes first, so no new
            // connections are accepted while the workers finish.
            bossGroup.shutdownGracefully().sync()
            workerGroup.shutdownGracefully().sync()
            started = false
        }
    }

    /**
     * Each bind blocks on sync, so a bind failure is thrown straight out of start.
     */
    private fun bindAndListen(server: ServerBootstrap): List<ChannelFuture> {
        val channelFutures = mutableListOf<ChannelFuture>()
        if (serverConfig.isClearTextEnabled) {
            TcpConnectServer.getBindingEndpoints(serverConfig.addresses, serverConfig.ports).forEach {
                log.info { "binding clear text to $it" }
                val future = server.bind(it).sync()
                channelFutures.add(future)
                log.trace { "binding clear text to $it successful" }
            }
        }

        if (serverConfig.isTlsEnabled) {
            // The !! assumes tls is non-null whenever isTlsEnabled is true.
            TcpConnectServer.getBindingEndpoints(serverConfig.addresses, serverConfig.tls!!.ports).forEach {
                log.info { "binding tls to $it" }
                val future = server.bind(it).sync()
                channelFutures.add(future)
                log.trace { "binding tls to $it successful" }
            }
        }
        return channelFutures
    }
}
