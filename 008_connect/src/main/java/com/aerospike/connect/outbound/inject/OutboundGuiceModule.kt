/*
 * Builds the outbound service's Guice graph from one config, a transport flag and two
 * caller-chosen implementation classes. configure installs the logging, converter, metrics and TLS
 * modules, binds the dispatcher and delegate, then takes the HTTP or the TCP path so that
 * ConnectServer and RecordParserFactory each get exactly one binding. Provider methods expose the
 * held config, its service section and a singleton rate limiter factory to anything injected.
 */
package com.aerospike.connect.outbound.inject

import com.aerospike.connect.logging.inject.LoggingGuiceModule
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.inject.MetricsGuiceModule
import com.aerospike.connect.outbound.OutboundBridge
import com.aerospike.connect.outbound.OutboundDispatcher
import com.aerospike.connect.outbound.config.OutboundConfig
import com.aerospike.connect.outbound.converter.inject.ConverterGuiceModule
import com.aerospike.connect.outbound.delegate.ConnectDelegate
import com.aerospike.connect.outbound.parser.HttpRecordParser
import com.aerospike.connect.outbound.parser.RecordParser
import com.aerospike.connect.outbound.parser.RecordParserFactory
import com.aerospike.connect.outbound.parser.TcpRecordParser
import com.aerospike.connect.outbound.ratelimiter.MaxQueuedRateLimiterFactory
import com.aerospike.connect.outbound.ratelimiter.RateLimiterFactory
import com.aerospike.connect.outbound.server.ConnectServer
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.server.HttpConnectServer
import com.aerospike.connect.outbound.tcp.TcpConnectServer
import com.aerospike.connect.outbound.tcp.inject.TcpConnectGuiceModule
import com.aerospike.connect.outbound.transformer.OutboundMetadataGenerator
import com.aerospike.connect.outbound.transformer.OutboundMetadataGeneratorFactory
import com.aerospike.connect.tls.inject.TlsGuiceModule
import com.google.inject.AbstractModule
import com.google.inject.Provides
import com.google.inject.assistedinject.FactoryModuleBuilder

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Dependency injection for the Outbound instance.
 */
class OutboundGuiceModule(
    private val config: OutboundConfig,
    private val http: Boolean,
    private val dispatcherClass: Class<out OutboundDispatcher>,
    private val metadataGeneratorClass: Class<out OutboundMetadataGenerator>,
) : AbstractModule() {
    override fun configure() {
        // Logging is set up from the config's logging section, which also supplies the metrics
        // ticker interval below.
        install(LoggingGuiceModule(config.logging))
        install(ConverterGuiceModule())
        install(
            MetricsGuiceModule(
                config.logging.tickerIntervalSeconds,
                config.service.clusterName
            )
        )
        install(TlsGuiceModule())

        // The caller-supplied dispatcher class becomes the only OutboundDispatcher implementation
        // in this injector.
        bind(OutboundDispatcher::class.java).to(dispatcherClass)
        bind(ConnectDelegate::class.java).to(OutboundBridge::class.java)

        // Only one branch may run, because both bind RecordParserFactory and ConnectServer and
        // Guice fails on duplicate bindings; the TCP branch also installs its own module built
        // from the service config.
        if (http) {
            bindHttpServer()
        } else {
            install(TcpConnectGuiceModule(config.service))
            bindTcpServer()
        }

        // Assisted-inject factory whose create methods return instances of the metadata generator
        // class given to the constructor.
        install(FactoryModuleBuilder()
            .implement(OutboundMetadataGenerator::class.java, metadataGeneratorClass)
            .build(OutboundMetadataGeneratorFactory::class.java))

        install(RouteConverterGuiceModule())
    }

    /**
     * RecordParserFactory produces HttpRecordParser instances, paired with the HTTP server
     * implementation.
     */
    private fun bindHttpServer() {
        install(FactoryModuleBuilder()
            .implement(RecordParser::class.java, HttpRecordParser::class.java)
            .build(RecordParserFactory::class.java))
        bind(ConnectServer::class.java).to(HttpConnectServer::class.java)
    }

    /**
     * RecordParserFactory produces TcpRecordParser instances, paired with the TCP server
     * implementation.
     */
    private fun bindTcpServer() {
        install(FactoryModuleBuilder()
            .implement(RecordParser::class.java, TcpRecordParser::class.java)
            .build(RecordParserFactory::class.java))

        bind(ConnectServer::class.java).to(TcpConnectServer::class.java)
    }

    @Inject
    @Singleton
    @Provides
    private fun getRateLimiterFactory(
        metricRegistry: AerospikeMetricRegistry
    ): RateLimiterFactory {
        // The limiter is sized from the configured maxConcurrentRequests and reports through the
        // injected metric registry; as a singleton, one factory serves the whole injector.
        return MaxQueuedRateLimiterFactory(
            metricRegistry,
            config.service.maxConcurrentRequests,
            80)
    }

    @Provides
    @Singleton
    @Inject
    fun outboundConfig(): OutboundConfig {
        // Returns the constructor's config, so every consumer sees the same instance that
        // configured this module.
        return config
    }

    @Provides
    @Singleton
    @Inject
    fun serviceConfig(config: OutboundConfig): ConnectServerConfig {
        return config.service
    }
}
