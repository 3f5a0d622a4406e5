/*
 * Binds the server's threading resources into Guice from a ConnectServerConfig. These are a
 * one-thread Epoll boss group, an Epoll worker group sized by ioThreads, and fixed-pool coroutine
 * dispatchers for writing acks, ordering acks and delegate work, plus the manage-server config
 * when it is enabled. Consumers select each instance by its string name, so these names must match
 * their injection points exactly. Every instance is created eagerly while the module configures,
 * and each dispatcher owns its own thread pool.
 */
package com.aerospike.connect.outbound.tcp.inject

import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.server.ManageServerConfig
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
        bindManageServer()
    }

    private fun bindManageServer() {
        // When disabled, this module leaves ManageServerConfig unbound.
        if (serverConfig.manageServerEnabled()) {
            bind(ManageServerConfig::class.java).toInstance(serverConfig.manageServer)
        }
    }

    private fun bindDelegateDispatcher() {
        // worker dispatcher for delegate
        val numThreads = serverConfig.workerThreads
        // The thread count is bound under its own name, and the dispatcher is built from that same
        // count, so the two always agree.
        bind(Int::class.java).
            annotatedWith(Names.named("com.aerospike.connect.outbound.tcp.TcpConnectServer.NUM_CONNECT_DELEGATE_THREADS")).toInstance(numThreads)
        bind(ExecutorCoroutineDispatcher::class.java).
            annotatedWith(Names.named("com.aerospike.connect.outbound.tcp.TcpConnectServer.CONNECT_DELEGATE_DISPATCHER")).
            toInstance(newCoroutineDispatcher(numThreads))
    }

    private fun bindServerEventLoops() {

        // netty boss group
        bind(EpollEventLoopGroup::class.java).
            annotatedWith(Names.named("com.aerospike.connect.outbound.tcp.TcpConnectServer.NETTY_BOSS_GROUP")).
            toInstance(EpollEventLoopGroup(1))

        // netty worker group
        bind(EpollEventLoopGroup::class.java).
            annotatedWith(Names.named("com.aerospike.connect.outbound.tcp.TcpConnectServer.NETTY_WORKER_GROUP")).
            toInstance(EpollEventLoopGroup(this.serverConfig.ioThreads))
    }

    /**
     * Writing and ordering acks get separate pools, so they never share threads.
     */
    private fun bindAcksDispatchers() {
        // coroutine dispatcher for writing acks
        bind(ExecutorCoroutineDispatcher::class.java).
            annotatedWith(Names.named("com.aerospike.connect.outbound.tcp.pipeline.XdrAckWriter.WRITE_ACKS_DISPATCHER")).
            toInstance(newCoroutineDispatcher(this.serverConfig.numAckWriterThreads))

        // coroutine dispatcher for ordering acks
        bind(ExecutorCoroutineDispatcher::class.java).
            annotatedWith(Names.named("com.aerospike.connect.outbound.tcp.pipeline.XdrAckWriter.ORDER_ACKS_DISPATCHER")).
            toInstance(newCoroutineDispatcher(this.serverConfig.numAckOrderThreads))
    }

    private fun newCoroutineDispatcher(numThreads: Int): ExecutorCoroutineDispatcher {
        // Each call creates a new pool; a count of zero or less makes newFixedThreadPool throw
        // IllegalArgumentException during configure.
        return Executors.newFixedThreadPool(numThreads).asCoroutineDispatcher()
    }
}
