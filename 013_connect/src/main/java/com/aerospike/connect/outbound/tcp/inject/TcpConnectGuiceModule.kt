/*
 * Binds the TCP server's thread resources and tuning values into Guice under string names, and
 * injected classes pick them up through matching @Named keys. Each binding step creates its
 * executors and event loop groups at binding time and binds them as instances, so every injection
 * point with the same name gets the same object. Thread counts come from the supplied
 * ConnectServerConfig, while the rate interval is fixed at 5000 ms. The manage server
 * configuration is bound only when the config reports it as enabled.
 */
package com.aerospike.connect.outbound.tcp.inject

import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.server.ManageServerConfig
import com.aerospike.connect.outbound.tcp.pipeline.RecordsRateCalculatorHandler
import com.google.inject.AbstractModule
import com.google.inject.name.Names
import io.netty.channel.epoll.EpollEventLoopGroup
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

class TcpConnectGuiceModule(private val serverConfig: ConnectServerConfig) : AbstractModule() {
    override fun configure() {
        bindAcksDispatchers()
        bindServerEventLoops()
        bindDelegateDispatcher()
        bindRateCalculatorStats()
        bindManageServer()
    }

    private fun bindManageServer() {
        if (serverConfig.manageServerEnabled()) {
            bind(ManageServerConfig::class.java)
                .toInstance(serverConfig.manageServer)
        }
    }

    private fun bindRateCalculatorStats() {
        bind(Int::class.java)
            .annotatedWith(Names.named(RecordsRateCalculatorHandler.MAX_CONCURRENT_RECORDS))
            .toInstance(serverConfig.maxConcurrentRecords)
        // The 5000 ms value becomes the fixed delay between RecordsRateCalculatorHandler's
        // recalculations of per-channel limits.
        bind(Long::class.java)
            .annotatedWith(Names.named(RecordsRateCalculatorHandler.INTERVAL))
            .toInstance(5000L)
    }

    private fun bindDelegateDispatcher() {
        val numThreads = serverConfig.workerThreads
        // The thread count is bound on its own so consumers can read the same number that sizes
        // the delegate dispatcher below.
        bind(Int::class.java)
            .annotatedWith(Names.named("com.aerospike.connect.outbound.tcp.TcpConnectServer.NUM_CONNECT_DELEGATE_THREADS"))
            .toInstance(numThreads)
        bind(ExecutorCoroutineDispatcher::class.java)
            .annotatedWith(Names.named("com.aerospike.connect.outbound.tcp.TcpConnectServer.CONNECT_DELEGATE_DISPATCHER"))
            .toInstance(newCoroutineDispatcher(numThreads))
    }

    private fun bindServerEventLoops() {
        // One boss thread accepts connections, and ioThreads worker threads handle channel I/O;
        // RecordsRateCalculatorHandler takes its scheduling loop from this same worker group
        // instance through the matching name.
        bind(EpollEventLoopGroup::class.java)
            .annotatedWith(Names.named("com.aerospike.connect.outbound.tcp.TcpConnectServer.NETTY_BOSS_GROUP"))
            .toInstance(EpollEventLoopGroup(1))

        bind(EpollEventLoopGroup::class.java)
            .annotatedWith(Names.named("com.aerospike.connect.outbound.tcp.TcpConnectServer.NETTY_WORKER_GROUP"))
            .toInstance(EpollEventLoopGroup(serverConfig.ioThreads))
    }

    private fun bindAcksDispatchers() {
        bind(ExecutorCoroutineDispatcher::class.java)
            .annotatedWith(Names.named("com.aerospike.connect.outbound.tcp.pipeline.XdrAckWriter.WRITE_ACKS_DISPATCHER"))
            .toInstance(newCoroutineDispatcher(serverConfig.numAckWriterThreads))
        bind(ExecutorCoroutineDispatcher::class.java)
            .annotatedWith(Names.named("com.aerospike.connect.outbound.tcp.pipeline.XdrAckWriter.ORDER_ACKS_DISPATCHER"))
            .toInstance(newCoroutineDispatcher(serverConfig.numAckOrderThreads))
    }

    private fun newCoroutineDispatcher(numThreads: Int): ExecutorCoroutineDispatcher {
        // Executors.newFixedThreadPool throws IllegalArgumentException when numThreads is zero or
        // negative, so each configured count passed in here must be positive.
        val executorService = Executors.newFixedThreadPool(numThreads)
        return executorService.asCoroutineDispatcher()
    }
}
