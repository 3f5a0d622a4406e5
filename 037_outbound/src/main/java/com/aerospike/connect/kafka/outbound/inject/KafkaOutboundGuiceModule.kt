/*
 * Builds the Guice bindings for the Kafka outbound connector. configure installs the shared
 * modules for about, logging, filters, metrics and TCP service settings, then binds the outbound
 * dispatcher. It then binds either the HTTP or the TCP server stack, chosen by the http flag. Each
 * stack binds its delegate, a generated RecordParserFactory and ConnectServer. The constructor's
 * config is exposed as singletons typed as KafkaOutboundConfig, OutboundConfig and
 * ConnectServerConfig.
 */
package com.aerospike.connect.kafka.outbound.inject

import com.aerospike.connect.kafka.outbound.config.KafkaOutboundConfig
import com.aerospike.connect.kafka.outbound.dispatcher.KafkaOutboundDispatcher
import com.aerospike.connect.logging.inject.LoggingGuiceModule
import com.aerospike.connect.metrics.inject.MetricsGuiceModule
import com.aerospike.connect.outbound.config.OutboundConfig
import com.aerospike.connect.outbound.delegate.HttpConnectDelegate
import com.aerospike.connect.outbound.delegate.TcpConnectDelegate
import com.aerospike.connect.outbound.filter.inject.FilterGuiceModule
import com.aerospike.connect.outbound.parser.HttpRecordParser
import com.aerospike.connect.outbound.parser.RecordParser
import com.aerospike.connect.outbound.parser.RecordParserFactory
import com.aerospike.connect.outbound.parser.TcpRecordParser
import com.aerospike.connect.outbound.server.ConnectServer
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.server.HttpConnectServer
import com.aerospike.connect.outbound.server.about.inject.AboutGuiceModule
import com.aerospike.connect.outbound.tcp.TcpConnectServer
import com.aerospike.connect.outbound.tcp.inject.TcpConnectGuiceModule
import com.google.inject.AbstractModule
import com.google.inject.Provides
import com.google.inject.assistedinject.FactoryModuleBuilder
import javax.inject.Inject
import javax.inject.Singleton

class KafkaOutboundGuiceModule(
    private val config: KafkaOutboundConfig,
    private val http: Boolean
) : AbstractModule() {
    override fun configure() {
        install(AboutGuiceModule())
        install(LoggingGuiceModule(config.logging))
        install(FilterGuiceModule(config.filter))
        // The metrics ticker interval comes from the logging section of the config.
        install(MetricsGuiceModule(config.logging.tickerIntervalSeconds))
        install(TcpConnectGuiceModule(config.service))
        bindOutboundDispatcher()
        // Only one stack is bound, because Guice rejects a second binding of ConnectServer or
        // RecordParserFactory as a duplicate.
        if (http) {
            bindHttpServer()
        } else {
            bindTcpServer()
        }
    }

    private fun bindHttpServer() {
        bind(HttpConnectDelegate::class.java).to(KafkaOutboundGuiceModuleBindHttpServerClosure())
        // FactoryModuleBuilder generates the RecordParserFactory implementation, so each factory
        // call constructs an HttpRecordParser with its injected dependencies filled in.
        install(
            FactoryModuleBuilder()
                .implement(RecordParser::class.java, HttpRecordParser::class.java)
                .build(RecordParserFactory::class.java)
        )
        bind(ConnectServer::class.java).to(HttpConnectServer::class.java)
    }

    private fun bindTcpServer() {
        bind(TcpConnectDelegate::class.java).to(KafkaOutboundGuiceModuleBindTcpServerClosure())
        // Same factory setup as the HTTP path, but the factory constructs TcpRecordParser.
        install(
            FactoryModuleBuilder()
                .implement(RecordParser::class.java, TcpRecordParser::class.java)
                .build(RecordParserFactory::class.java)
        )
        bind(ConnectServer::class.java).to(TcpConnectServer::class.java)
    }

    private fun bindOutboundDispatcher() {
        bind(KafkaOutboundGuiceModuleBindOutboundDispatcherClosure())
            .to(KafkaOutboundDispatcher::class.java)
    }

    @Provides
    @Singleton
    @Inject
    fun config(): KafkaOutboundConfig {
        return config
    }

    @Provides
    @Singleton
    @Inject
    fun outboundConfig(): OutboundConfig {
        // Returns the same instance as config(), so code asking for either type shares one object.
        return config
    }

    @Provides
    @Singleton
    @Inject
    fun serviceConfig(config: KafkaOutboundConfig): ConnectServerConfig {
        return config.service
    }
}
