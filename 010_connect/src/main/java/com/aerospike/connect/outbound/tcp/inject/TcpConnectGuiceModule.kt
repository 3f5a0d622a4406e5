/*
 * Builds the Guice bindings for the TCP outbound server from one ConnectServerConfig: fixed thread
 * pools wrapped as coroutine dispatchers for ack writing, ack ordering and delegate work, two
 * Netty epoll event-loop groups, rate-controller limits and the manage-server config. Each binding
 * is keyed by type plus a fully qualified string name, so a consumer receives it only if it
 * injects with exactly that name. Every pool and event loop is created eagerly while configure
 * runs.
 */
package com.aerospike.connect.outbound.tcp.inject

import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.server.ManageServerConfig
import com.google.inject.AbstractModule
import com.google.inject.name.Names
import io.netty.channel.epoll.EpollEventLoopGroup
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

class TcpConnectGuiceModule(
    private val serverConfig: ConnectServerConfig,
) : AbstractModule() {

    override fun configure() {
        bindAcksDispatchers()
        bindServerEventLoops()

        bindDelegateDispatcher()
        bindRateCalculatorStats()

        bindManageServer()
    }

    private fun bindManageServer() {
        // When the manage server is disabled, no ManageServerConfig binding is added at all.
        if(serverConfig.manageServerEnabled()) {
            bind(ManageServerConfig::class.java).toInstance(serverConfig.manageServer)
        }
    }

    private fun bindRateCalculatorStats() {
        bind(Int::class.java)
            .annotatedWith(Names.named("com.aerospike.connect.outbound.tcp.pipeline.RecordsRateController.MAX_CONCURRENT_RECORDS"))
            .toInstance(serverConfig.maxConcurrentRecords)

        // The interval is a fixed literal rather than a config value, and it is inferred as Long
        // to match the bound class.
        bind(Long::class.java)
            .annotatedWith(Names.named("com.aerospike.connect.outbound.tcp.pipeline.RecordsRateController.INTERVAL"))
            .toInstance(5_000)
    }

    private fun bindDelegateDispatcher() {
        // The same count both sizes the dispatcher's pool and is bound on its own as an Int, so
        // consumers see the thread count that matches the pool.
        val numThreads = serverConfig.workerThreads

        bind(Int::class.java)
            .annotatedWith(Names.named("com.aerospike.connect.outbound.tcp.TcpConnectServer.NUM_CONNECT_DELEGATE_THREADS"))
            .toInstance(numThreads)

        val delegateDispatcher = newCoroutineDispatcher(numThreads)

        bind(ExecutorCoroutineDispatcher::class.java)
            .annotatedWith(Names.named("com.aerospike.connect.outbound.tcp.TcpConnectServer.CONNECT_DELEGATE_DISPATCHER"))
            .toInstance(delegateDispatcher)
    }

    private fun bindServerEventLoops() {
        // The boss group always gets a single thread, while the worker group's size comes from
        // ioThreads. Epoll groups need Netty's native Linux transport to be available.
        val bossLoop = EpollEventLoopGroup(1)

        bind(EpollEventLoopGroup::class.java)
            .annotatedWith(Names.named("com.aerospike.connect.outbound.tcp.TcpConnectServer.NETTY_BOSS_GROUP"))
            .toInstance(bossLoop)

        val workerLoop = EpollEventLoopGroup(serverConfig.ioThreads)

        bind(EpollEventLoopGroup::class.java)
            .annotatedWith(Names.named("com.aerospike.connect.outbound.tcp.TcpConnectServer.NETTY_WORKER_GROUP"))
            .toInstance(workerLoop)
    }

    private fun bindAcksDispatchers() {
        val writeAcksDispatcher = newCoroutineDispatcher(serverConfig.numAckWriterThreads)

        bind(ExecutorCoroutineDispatcher::class.java)
            .annotatedWith(Names.named("com.aerospike.connect.outbound.tcp.pipeline.XdrAckWriter.WRITE_ACKS_DISPATCHER"))
            .toInstance(writeAcksDispatcher)

        val orderAcksDispatcher = newCoroutineDispatcher(serverConfig.numAckOrderThreads)

        bind(ExecutorCoroutineDispatcher::class.java)
            .annotatedWith(Names.named("com.aerospike.connect.outbound.tcp.pipeline.XdrAckWriter.ORDER_ACKS_DISPATCHER"))
            .toInstance(orderAcksDispatcher)
    }

    /**
     * Builds a fixed pool of numThreads threads. A count below one makes the pool constructor
     * throw IllegalArgumentException.
     */
    private fun newCoroutineDispatcher(numThreads: Int): ExecutorCoroutineDispatcher {
        return Executors.newFixedThreadPool(numThreads).asCoroutineDispatcher()
    }
}
