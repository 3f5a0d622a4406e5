/*
 * Runs the gRPC endpoint that receives change notifications. On start it builds a Netty server for
 * clear text and one for TLS, as each is enabled. Each server listens on every endpoint from its
 * port list and shares one fixed thread pool. Every server routes calls through
 * GrpcOutboundService, wrapped by a result-code interceptor, to the one delegate fetched at start.
 * A management server is then started if it is enabled. The running flag, checked under a lock on
 * this, makes repeated start or stop calls return early.
 */
package com.aerospike.connect.outbound.grpc.server

import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.ConnectionMetric
import com.aerospike.connect.metrics.manage.server.Binding
import com.aerospike.connect.metrics.manage.server.ManageServer
import com.aerospike.connect.outbound.OutboundMetrics
import com.aerospike.connect.outbound.delegate.ConnectDelegate
import com.aerospike.connect.outbound.grpc.reload.NettySslContextFactory
import com.aerospike.connect.outbound.server.AbstractConnectServer
import com.aerospike.connect.outbound.server.ConnectServerConfig
import io.grpc.Attributes
import io.grpc.Server
import io.grpc.ServerInterceptors
import io.grpc.ServerTransportFilter
import io.grpc.netty.NettyServerBuilder
import io.netty.channel.ChannelOption
import com.google.inject.Injector
import jakarta.inject.Inject
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.inject.Provider

/**
 * [GrpcConnectServer] implements an HTTP/2 server that Aerospike sends records to.
 */
class GrpcConnectServer @Inject constructor(
    private val serverConfig: ConnectServerConfig,
    private val connectDelegateProvider: Provider<ConnectDelegate>,
    private val injector: Injector,
    private val nettySslContextFactory: NettySslContextFactory,
    outboundMetrics: OutboundMetrics,
) : AbstractConnectServer() {

    /**
     * Flag indicating whether the server is running.
     */
    private var running = false

    /**
     * Assigned only in start. Stop checks running first, so it never reads these before they are
     * set.
     */
    private lateinit var servers: List<Server>
    private lateinit var threadPool: ExecutorService

    /**
     * Stays null unless start found the management server enabled, which is why stop calls it with
     * ?.
     */
    private var manageServer: ManageServer? = null

    /**
     * Counts open transports, raised and lowered by the filter installed in setupMetrics.
     */
    private val xdrConnectionMetric: ConnectionMetric = outboundMetrics.xdrConnectionMetric

    /**
     * [start] creates the HTTP/2 server, and starts it.
     */
    override fun start() {
        // Locking on this keeps start and stop from running concurrently, so stop cannot see a
        // half-built server list.
        synchronized(this) {
            if (running) {
                return
            }
            // A single delegate is fetched per start. Every service instance later reads it
            // through the lambda in setupNettyServerBuilder.
            connectDelegates = listOf(connectDelegateProvider.get())
            // The pool must exist before any builder is set up, because setupNettyServerBuilder
            // installs it as the executor.
            threadPool = Executors.newFixedThreadPool(serverConfig.ioThreads)
            val newServers = mutableListOf<Server>()
            // Both flags may be set, giving two servers. If neither is set, the list is empty and
            // only the management server can start.
            if (serverConfig.isClearTextEnabled) {
                newServers.add(createClearTextServer())
            }
            if (serverConfig.isTlsEnabled) {
                newServers.add(createTlsServer())
            }
            servers = newServers
            // If a server fails to start, this throws before running is set, so running stays
            // false.
            servers.forEach { it.start() }

            startManageServer()

            running = true
            log.info { "started HTTP/2 server" }
        }
    }

    /**
     * The first endpoint creates the builder with full setup. Each later endpoint only adds a
     * listen address, so one Server covers all endpoints. If no endpoint is returned, the builder
     * stays null and the !! below throws.
     */
    private fun createClearTextServer(): Server {
        var clearTextNettyServerBuilder: NettyServerBuilder? = null
        for (address in Binding.getBindingEndpoints(serverConfig.addresses, serverConfig.ports)) {
            log.info { "binding clear text to $address" }
            clearTextNettyServerBuilder = if (clearTextNettyServerBuilder == null) {
                NettyServerBuilder.forAddress(address)
                    .also { setupNettyServerBuilder(it, address) }
            } else {
                clearTextNettyServerBuilder.addListenAddress(address)
            }
        }
        return clearTextNettyServerBuilder!!.build()
    }

    /**
     * The service is registered once, with the port of the address it is first called for. Later
     * listen addresses on the same builder report that port too.
     */
    private fun setupNettyServerBuilder(
        nettyServerBuilder: NettyServerBuilder,
        socketAddress: InetSocketAddress,
    ): NettyServerBuilder {
        return nettyServerBuilder
            .executor(threadPool)
            .addService(
                ServerInterceptors.intercept(
                    GrpcOutboundService(socketAddress.port) {
                        // The lambda reads connectDelegates on each call, so every request sees
                        // the list that the latest start assigned.
                        connectDelegates.first()
                    },
                    XdrResultCodeHeaderServerInterceptor()
                )
            )
            .withChildOption(ChannelOption.SO_REUSEADDR, true)
            .also { setupKeepAliveParams(nettyServerBuilder) }
            .also { setupMetrics(nettyServerBuilder) }
    }

    /**
     * Every ready transport increments the count. A terminated transport decrements it only when
     * its attributes are non-null.
     */
    private fun setupMetrics(nettyServerBuilder: NettyServerBuilder) {
        nettyServerBuilder.addTransportFilter(
            object : ServerTransportFilter() {
                override fun transportReady(transportAttrs: Attributes): Attributes {
                    xdrConnectionMetric.connectionCreated()
                    return super.transportReady(transportAttrs)
                }

                override fun transportTerminated(transportAttrs: Attributes?) {
                    transportAttrs?.let { xdrConnectionMetric.connectionClosed() }
                    super.transportTerminated(transportAttrs)
                }
            }
        )
    }

    /**
     * Sends keepalive pings after one minute without activity and waits up to ten minutes for the
     * reply. Clients may ping even when they have no calls in progress.
     */
    private fun setupKeepAliveParams(nettyServerBuilder: NettyServerBuilder) {
        nettyServerBuilder
            .permitKeepAliveWithoutCalls(true)
            .keepAliveTime(1, TimeUnit.MINUTES)
            .keepAliveTimeout(10, TimeUnit.MINUTES)
    }

    /**
     * Mirrors createClearTextServer, but the SSL context is built once, on the first endpoint, and
     * shared by all listen addresses. The tls!! requires a TLS config whenever TLS is enabled.
     */
    private fun createTlsServer(): Server {
        var nettyServerBuilder: NettyServerBuilder? = null
        for (address in Binding.getBindingEndpoints(serverConfig.addresses, serverConfig.tls!!.ports)) {
            log.info { "binding tls to $address" }
            nettyServerBuilder = if (nettyServerBuilder == null) {
                NettyServerBuilder.forAddress(address)
                    .sslContext(nettySslContextFactory.createServerContext(serverConfig.tls))
                    .also { setupNettyServerBuilder(it, address) }
            } else {
                nettyServerBuilder.addListenAddress(address)
            }
        }
        return nettyServerBuilder!!.build()
    }

    override fun stop() {
        synchronized(this) {
            if (!running) {
                return
            }
            servers.forEach {
                it.shutdown()
                // awaitTermination has no time limit here, so stop blocks until each server's
                // calls and transports have ended.
                it.awaitTermination()
            }
            // The pool is shut down only after every server has terminated, because the servers
            // run their calls on it.
            threadPool.shutdown()
            manageServer?.stop()
            running = false
            if (connectDelegates is AutoCloseable) {
                (connectDelegates as AutoCloseable).close()
            }

            log.info { "stopped HTTP/2 server" }
        }
    }

    override fun isRunning(): Boolean {
        return running
    }

    companion object {
        private val log = KotlinLogging.logger("server")
    }

    /**
     * The management server is obtained from the injector only when enabled, and kept so that stop
     * can close it.
     */
    private fun startManageServer() {
        if (!serverConfig.manageServerEnabled()) {
            return
        }
        manageServer = injector.getInstance(ManageServer::class.java).also {
            it.start()
        }
    }
}
