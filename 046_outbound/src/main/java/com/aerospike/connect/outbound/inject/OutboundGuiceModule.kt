/*
 * Configures the Guice injector for the outbound connector. configure installs the logging,
 * converter, metrics and TLS modules and binds the caller-chosen dispatcher and the bridge. It
 * then picks the server and record parser by the configured protocol, binds the manage server
 * config when enabled, and registers the metadata generator factory and route converters. Last, it
 * binds a named coroutine dispatcher. The provider methods supply the config objects, a singleton
 * rate limiter factory and a named global rate limiter built from that factory.
 */
package com.aerospike.connect.outbound.inject

import com.aerospike.connect.logging.inject.LoggingGuiceModule
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.inject.MetricsGuiceModule
import com.aerospike.connect.metrics.manage.config.ManageServerConfig
import com.aerospike.connect.outbound.OutboundBridge
import com.aerospike.connect.outbound.OutboundDispatcher
import com.aerospike.connect.outbound.config.OutboundConfig
import com.aerospike.connect.outbound.converter.inject.ConverterGuiceModule
import com.aerospike.connect.outbound.delegate.ConnectDelegate
import com.aerospike.connect.outbound.grpc.inject.GrpcGuiceModule
import com.aerospike.connect.outbound.grpc.server.GrpcConnectServer
import com.aerospike.connect.outbound.parser.HttpRecordParser
import com.aerospike.connect.outbound.parser.RecordParser
import com.aerospike.connect.outbound.parser.RecordParserFactory
import com.aerospike.connect.outbound.parser.TcpRecordParser
import com.aerospike.connect.outbound.ratelimiter.MaxQueuedRateLimiterFactory
import com.aerospike.connect.outbound.ratelimiter.RateLimiter
import com.aerospike.connect.outbound.ratelimiter.RateLimiterFactory
import com.aerospike.connect.outbound.ratelimiter.RateLimiterMetadata
import com.aerospike.connect.outbound.server.ConnectServer
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.server.Protocol
import com.aerospike.connect.outbound.tcp.TcpConnectServer
import com.aerospike.connect.outbound.tcp.inject.TcpConnectGuiceModule
import com.aerospike.connect.outbound.transformer.OutboundMetadataGenerator
import com.aerospike.connect.outbound.transformer.OutboundMetadataGeneratorFactory
import com.aerospike.connect.outbound.undertow.UndertowConnectServer
import com.aerospike.connect.tls.inject.TlsGuiceModule
import com.google.inject.AbstractModule
import com.google.inject.Provides
import com.google.inject.assistedinject.FactoryModuleBuilder
import com.google.inject.name.Named
import com.google.inject.name.Names

import jakarta.inject.Inject
import jakarta.inject.Singleton

import java.util.concurrent.Executors

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * dispatcherClass becomes the OutboundDispatcher implementation, and metadataGeneratorClass
 * becomes the type built by OutboundMetadataGeneratorFactory.
 */
class OutboundGuiceModule(
    private val config: OutboundConfig,
    private val dispatcherClass: Class<out OutboundDispatcher>,
    private val metadataGeneratorClass: Class<out OutboundMetadataGenerator>,
) : AbstractModule() {

    override fun configure() {
        install(LoggingGuiceModule(config.logging))
        install(ConverterGuiceModule())
        install(MetricsGuiceModule(config.logging.tickerIntervalSeconds, config.service.clusterName))
        install(TlsGuiceModule())

        // Eager singletons are built when the injector is created, so errors in their construction
        // show up at startup.
        bind(OutboundDispatcher::class.java).to(dispatcherClass).asEagerSingleton()
        bind(ConnectDelegate::class.java).to(OutboundBridge::class.java).asEagerSingleton()
        // Only TCP is handled in this branch; every other value goes to bindHttpServer, which
        // throws for anything except HTTP_1_1 or HTTP_2.
        when (config.service.protocol) {
            Protocol.TCP -> bindTcpServer()
            else -> bindHttpServer()
        }
        bindManageServer()

        install(FactoryModuleBuilder()
            .implement(OutboundMetadataGenerator::class.java, metadataGeneratorClass)
            .build(OutboundMetadataGeneratorFactory::class.java)
        )

        install(RouteConverterGuiceModule())

        bindExecutorCoroutineDispatcher()
    }

    private fun bindExecutorCoroutineDispatcher() {
        // One fixed pool of workerThreads threads is created per configure call and backs every
        // injection of the named dispatcher; a workerThreads value below 1 makes
        // newFixedThreadPool throw IllegalArgumentException.
        bind(ExecutorCoroutineDispatcher::class.java)
            .annotatedWith(Names.named(GLOBAL_SCOPE_COROUTINE_DISPATCHER))
            .toInstance(Executors.newFixedThreadPool(config.service.workerThreads).asCoroutineDispatcher())
    }

    private fun bindHttpServer() {
        // Both HTTP versions parse records with HttpRecordParser; only the server differs.
        install(
            FactoryModuleBuilder()
                .implement(RecordParser::class.java, HttpRecordParser::class.java)
                .build(RecordParserFactory::class.java))

        when (config.service.protocol) {
            Protocol.HTTP_1_1 -> {
                bind(ConnectServer::class.java).to(UndertowConnectServer::class.java).asEagerSingleton()
            }
            Protocol.HTTP_2 -> {
                // HTTP_2 is served over gRPC, so the gRPC module is installed together with its
                // server.
                install(GrpcGuiceModule(config.service))
                bind(ConnectServer::class.java).to(GrpcConnectServer::class.java).asEagerSingleton()
            }
            else -> throw Exception("unrecognized protocol ${config.service.protocol}")
        }
    }

    private fun bindTcpServer() {
        install(TcpConnectGuiceModule(config.service))
        // TCP uses its own record parser, bound through the same RecordParserFactory interface.
        install(
            FactoryModuleBuilder()
                .implement(RecordParser::class.java, TcpRecordParser::class.java)
                .build(RecordParserFactory::class.java))

        bind(ConnectServer::class.java).to(TcpConnectServer::class.java).asEagerSingleton()
    }

    private fun bindManageServer() {
        // When the manage server is not enabled, ManageServerConfig is left unbound.
        if (config.service.manageServerEnabled()) {
            bind(ManageServerConfig::class.java).toInstance(config.service.manageServer)
        }
    }

    @Inject
    @Provides
    @Singleton
    private fun getRateLimiterFactory(metricRegistry: AerospikeMetricRegistry): RateLimiterFactory {
        // One factory for the whole injector, with its limit taken from maxConcurrentRequests.
        return MaxQueuedRateLimiterFactory(
            metricRegistry,
            config.service.maxConcurrentRequests,
            80,
            20)
    }

    @SuppressWarnings("UnusedPrivateMember")
    @Provides
    @Singleton
    @Inject
    @Named(GLOBAL_OUTBOUND_RATE_LIMITER_ANNOTATION)
    private fun getGlobalRateLimiter(rateLimiterFactory: RateLimiterFactory): RateLimiter<Unit> {
        // Singleton under the global name, so every injection point with that @Named annotation
        // shares one limiter.
        return rateLimiterFactory.getRateLimiter(
            RateLimiterMetadata("requests-queued", "requests", "dispatcher", listOf()))
        }

    @Provides
    @Singleton
    @Inject
    fun outboundConfig(): OutboundConfig {
        // Exposes the constructor's config so that other bindings can inject it.
        return config
    }

    @Provides
    @Singleton
    @Inject
    fun serviceConfig(config: OutboundConfig): ConnectServerConfig {
        // The parameter shadows the field but receives the same object, because OutboundConfig is
        // provided by outboundConfig().
        return config.service
    }

    companion object {
        // name of the rate limiter that spans all namespaces and sets
        const val GLOBAL_OUTBOUND_RATE_LIMITER_ANNOTATION =
            "com.aerospike.connect.outbound.inject.OutboundGuiceModule.globalRateLimiter"

        /**
         * Binding name for the coroutine dispatcher bound in bindExecutorCoroutineDispatcher.
         */
        const val GLOBAL_SCOPE_COROUTINE_DISPATCHER =
            "com.aerospike.connect.outbound.inject.OutboundGuiceModule.GLOBAL_SCOPE_COROUTINE_DISPATCHER"
    }
}
