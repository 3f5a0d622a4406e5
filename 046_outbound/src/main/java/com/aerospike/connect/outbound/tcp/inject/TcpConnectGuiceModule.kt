/*
 * Builds the thread pools and event loops the TCP server uses and binds each into Guice under a
 * fixed string name, so injection sites must use exactly the same names. Every binding is a single
 * instance created here, at configure time, so its threads are shared by all users for the
 * injector's life.
 */
package com.aerospike.connect.outbound.tcp.inject

import com.aerospike.connect.outbound.server.ConnectServerConfig
import io.netty.channel.epoll.EpollEventLoopGroup
import com.google.inject.AbstractModule
import com.google.inject.name.Names
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

class TcpConnectGuiceModule(private val serverConfig: ConnectServerConfig) : AbstractModule() {
  override fun configure() {
    bindAcksDispatchers()
    bindServerEventLoops()
    bindDelegateDispatcher()
  }

  private fun bindDelegateDispatcher() {
    val numThreads = serverConfig.workerThreads
    // The worker count is bound too, so code injecting it sees the same size as the delegate
    // dispatcher.
    bind(Int::class.javaPrimitiveType).annotatedWith(
      Names.named(
        "com.aerospike.connect.outbound.tcp.TcpConnectServer.NUM_CONNECT_DELEGATE_THREADS"
      )
    ).toInstance(numThreads)

    bind(ExecutorCoroutineDispatcher::class.java).annotatedWith(
      Names.named(
        "com.aerospike.connect.outbound.tcp.TcpConnectServer.CONNECT_DELEGATE_DISPATCHER"
      )
    ).toInstance(
      newCoroutineDispatcher(numThreads)
    )
  }

  private fun bindServerEventLoops() {
    // One boss thread accepts connections and ioThreads worker threads handle their I/O; netty's
    // epoll groups need its native transport, which runs only on Linux.
    bind(EpollEventLoopGroup::class.java)
      .annotatedWith(
        Names.named("com.aerospike.connect.outbound.tcp.TcpConnectServer.NETTY_BOSS_GROUP")
      )
      .toInstance(EpollEventLoopGroup(1))
    bind(EpollEventLoopGroup::class.java)
      .annotatedWith(
        Names.named("com.aerospike.connect.outbound.tcp.TcpConnectServer.NETTY_WORKER_GROUP")
      )
      .toInstance(EpollEventLoopGroup(serverConfig.ioThreads))
  }

  private fun bindAcksDispatchers() {
    bind(ExecutorCoroutineDispatcher::class.java).annotatedWith(
      Names.named(
        "com.aerospike.connect.outbound.tcp.pipeline.XdrAckWriter.WRITE_ACKS_DISPATCHER"
      )
    ).toInstance(
      newCoroutineDispatcher(serverConfig.numAckWriterThreads)
    )

    // Ordering and writing acks get separate pools, each sized by its own setting.
    bind(ExecutorCoroutineDispatcher::class.java).annotatedWith(
      Names.named(
        "com.aerospike.connect.outbound.tcp.pipeline.XdrAckWriter.ORDER_ACKS_DISPATCHER"
      )
    ).toInstance(
      newCoroutineDispatcher(serverConfig.numAckOrderThreads)
    )
  }

  private fun newCoroutineDispatcher(numThreads: Int): ExecutorCoroutineDispatcher {
    // newFixedThreadPool throws IllegalArgumentException when numThreads is zero or negative, so
    // such a setting fails injector creation.
    val service: ExecutorService = Executors.newFixedThreadPool(numThreads)
    return service.asCoroutineDispatcher()
  }
}
