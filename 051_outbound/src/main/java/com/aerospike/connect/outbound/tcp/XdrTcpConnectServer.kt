/*
 * Runs an epoll-based Netty TCP server that binds cleartext and/or TLS endpoints. Each accepted
 * connection gets its pipeline from the injected channel initializer. start validates the config,
 * builds the bootstrap and binds all endpoints. stop shuts down both event loop groups and waits
 * for each to finish. Both methods hold the instance monitor and check a started flag, so repeated
 * calls do nothing.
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

/**
 * Netty based asynchronous server.
 */
@Singleton
class XdrTcpConnectServer @Inject constructor(
    private val serverConfig: ConnectServerConfig,
    private val xdrTls: XdrTls,
    private val ticker: Ticker,
    private val xdrChannelInitializer: XdrChannelInitializer,
    /**
     * Used for accepting socket connections
     */
    @Named(NETTY_BOSS_GROUP)
    private val bossGroup: EpollEventLoopGroup,
    /**
     * Used for processing connection requests.
     */
    @Named(NETTY_WORKER_GROUP)
    private val workerGroup: EpollEventLoopGroup
) {
    /**
     * Read and written only inside synchronized(this) blocks. It is set after every bind has
     * succeeded and cleared only after both groups have terminated.
     */
    private var started: Boolean = false

    fun start() {
        synchronized(this) {
            if (started) {
                return
            }
            log.info(XdrTcpConnectServerStartClosure1x1)
            // Validation runs before the bootstrap is built or any endpoint is bound.
            serverConfig.validate()
            if (serverConfig.isTlsEnabled) {
                // The SSL context is checked only when TLS is enabled, so a cleartext-only setup
                // never needs one.
                xdrTls.validateSslContext()
            }
            // The boss group accepts sockets and hands each accepted channel to the worker group.
            // There, xdrChannelInitializer sets up that channel's pipeline.
            val server = ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(EpollServerSocketChannel::class.java)
                .childHandler(xdrChannelInitializer)

            // This blocks until every bind finishes. If a bind throws, started stays false.
            bindAndListen(server)
            log.info(XdrTcpConnectServerStartClosure1x2(server))
            started = true
        }
    }

    fun stop() {
        synchronized(this) {
            if (!started) {
                return
            }
            log.info("shutting down")
            // The boss group is stopped first, which ends acceptance before the workers drain.
            // Each sync blocks until that group has terminated.
            bossGroup.shutdownGracefully().sync()
            workerGroup.shutdownGracefully().sync()
            started = false
        }
    }

    /**
     * Cleartext endpoints are bound first, then TLS endpoints, all on the same bootstrap and child
     * handler. Futures are returned in bind order.
     */
    private fun bindAndListen(server: ServerBootstrap): List<ChannelFuture> {
        val channelList = mutableListOf<ChannelFuture>()
        if (serverConfig.isClearTextEnabled) {
            // The `!!` throws if cleartext is enabled but no port is configured. One address and
            // port may yield several endpoints.
            TcpConnectServer.getBindingEndpoints(serverConfig.address, serverConfig.port!!).forEach { endpoint ->
                log.info(XdrTcpConnectServerBindAndListenClosure1x1(endpoint))
                // sync rethrows a bind failure, which stops the remaining binds.
                val channelFuture = server.bind(endpoint).sync()
                channelList.add(channelFuture)
                log.trace(XdrTcpConnectServerBindAndListenClosure1x2(endpoint))
            }
        }

        if (serverConfig.isTlsEnabled) {
            TcpConnectServer.getBindingEndpoints(serverConfig.address, serverConfig.tls!!.port).forEach { endpoint ->
                log.info(XdrTcpConnectServerBindAndListenClosure2x1(endpoint))
                val channelFuture = server.bind(endpoint).sync()
                channelList.add(channelFuture)
                log.trace(XdrTcpConnectServerBindAndListenClosure2x2(endpoint))
            }
        }
        return channelList
    }

    companion object {
        private val log = KotlinLogging.logger("server")
        const val NETTY_BOSS_GROUP = "com.aerospike.connect.outbound.tcp.TcpConnectServer.NETTY_BOSS_GROUP"
        const val NETTY_WORKER_GROUP = "com.aerospike.connect.outbound.tcp.TcpConnectServer.NETTY_WORKER_GROUP"
        const val CONNECT_DELEGATE_DISPATCHER =
            "com.aerospike.connect.outbound.tcp.TcpConnectServer.CONNECT_DELEGATE_DISPATCHER"
        const val NUM_CONNECT_DELEGATE_THREADS =
            "com.aerospike.connect.outbound.tcp.TcpConnectServer.NUM_CONNECT_DELEGATE_THREADS"
    }

}
