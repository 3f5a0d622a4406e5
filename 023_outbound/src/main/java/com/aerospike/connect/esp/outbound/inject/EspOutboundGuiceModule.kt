/*
 * Root module of the outbound connector: it installs the shared outbound bindings with the ESP
 * dispatcher and metadata generator, binds a shared ForkJoinPool executor, and eagerly builds the
 * map of per-destination child injectors. It also provides the config and a user-agent string.
 */
package com.aerospike.connect.esp.outbound.inject

import com.aerospike.connect.esp.outbound.config.EspOutboundConfig
import com.aerospike.connect.esp.outbound.dispatcher.EspOutboundDispatcher
import com.aerospike.connect.esp.outbound.parser.EspOutboundMetadataGenerator
import com.aerospike.connect.logging.AboutConnector
import com.aerospike.connect.outbound.inject.OutboundGuiceModule
import com.google.inject.AbstractModule
import com.google.inject.Provides
import com.google.inject.TypeLiteral
import com.google.inject.name.Names

import jakarta.inject.Inject
import jakarta.inject.Named
import jakarta.inject.Singleton

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinWorkerThread
import java.util.concurrent.atomic.AtomicInteger

import com.google.inject.Injector

class EspOutboundGuiceModule(
    private val config: EspOutboundConfig,
) : AbstractModule() {
    override fun configure() {
        // Bind common implementations of base outbound config and metadata generator.
        install(
            OutboundGuiceModule(
                config,
                EspOutboundDispatcher::class.java,
                EspOutboundMetadataGenerator::class.java,
            ),
        )

        // Parallelism equals the processor count, there is no uncaught-exception handler (null),
        // and asyncMode is true, which runs forked tasks that are never joined in FIFO order.
        bind(ExecutorService::class.java).annotatedWith(Names.named(EXECUTOR_THREAD_POOL)).toInstance(
            ForkJoinPool(
                Runtime.getRuntime().availableProcessors(),
                object : ForkJoinPool.ForkJoinWorkerThreadFactory {
                    // The counter is shared by every thread the pool creates, so names run
                    // esp-client-0, esp-client-1, and so on.
                    val num = AtomicInteger()
                    override fun newThread(pool: ForkJoinPool): ForkJoinWorkerThread {
                        val thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool)
                        // Daemon threads do not keep the JVM alive at shutdown.
                        thread.isDaemon = true
                        thread.name = "esp-client-" + num.getAndIncrement()
                        return thread
                    }
                },
                null,
                true,
            ),
        )

        // Eager binding builds every destination's child injector, and with it each destination's
        // eager singletons, when the root injector is created.
        bind(object : TypeLiteral<Map<String, Injector>>() {}).toProvider(PerDestinationInjectorProvider::class.java)
            .asEagerSingleton()
    }

    @Provides
    @Singleton
    @Inject
    fun getEspOutboundConfig() = config

    @Provides
    @Singleton
    @Inject
    @Named(ESP_USER_AGENT)
    fun userAgent(aboutConnector: AboutConnector): String = aboutConnector.name + "/" + aboutConnector.version

    companion object {
        const val EXECUTOR_THREAD_POOL = "com.aerospike.connect.esp.EspOutboundGuiceModule.executorThreadPool"
        const val ESP_USER_AGENT = "com.aerospike.connect.esp.EspOutboundGuiceModule.espUserAgent"
    }
}
