/*
 * Wires the XDR proxy's Guice bindings from one XdrProxyConfig and an http flag. configure
 * installs the shared modules for about, filtering, metrics, logging, the Aerospike client and the
 * TCP service. It then binds exactly one transport stack: a connect delegate, a
 * RecordParserFactory that builds the matching parser, and a ConnectServer implementation. The
 * provider methods expose the config and its sections as singletons. They also build an
 * EventLoopSelector from the async client policy's event loops and the delegate thread count.
 */
package com.aerospike.connect.xdr.proxy.inject

import com.aerospike.client.async.EventLoops
import com.aerospike.client.policy.ClientPolicy
import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.inject.AerospikeGuiceModule
import com.aerospike.connect.logging.inject.LoggingGuiceModule
import com.aerospike.connect.metrics.inject.MetricsGuiceModule
import com.aerospike.connect.outbound.config.OutboundConfig
import com.aerospike.connect.outbound.delegate.HttpConnectDelegate
import com.aerospike.connect.outbound.delegate.TcpConnectDelegate
import com.aerospike.connect.outbound.filter.inject.FilterGuiceModule
import com.aerospike.connect.outbound.parser.RecordParser
import com.aerospike.connect.outbound.parser.RecordParserFactory
import com.aerospike.connect.outbound.server.ConnectServer
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.server.HttpConnectServer
import com.aerospike.connect.outbound.server.about.inject.AboutGuiceModule
import com.aerospike.connect.outbound.tcp.TcpConnectServer
import com.aerospike.connect.outbound.tcp.inject.TcpConnectGuiceModule
import com.aerospike.connect.xdr.proxy.config.XdrProxyConfig
import com.aerospike.connect.xdr.proxy.dispatcher.EventLoopSelector
import com.aerospike.connect.xdr.proxy.dispatcher.XdrProxyDispatcher
import com.aerospike.connect.xdr.proxy.parser.XdrProxyHttpRecordParser
import com.aerospike.connect.xdr.proxy.parser.XdrProxyTcpRecordParser
import com.google.inject.AbstractModule
import com.google.inject.Provides
import com.google.inject.assistedinject.FactoryModuleBuilder
import com.google.inject.name.Named

import javax.inject.Inject
import javax.inject.Singleton

class XdrProxyGuiceModule(
    private val config: XdrProxyConfig,
    private val http: Boolean
) :
    AbstractModule() {
    override fun configure() {
        install(AboutGuiceModule())
        install(FilterGuiceModule(null))
        install(
            MetricsGuiceModule(
                tickerIntervalSeconds = config.logging.tickerIntervalSeconds
            )
        )
        installLoggingModule()
        install(AerospikeGuiceModule(config.aerospikeClient))
        install(TcpConnectGuiceModule(config.service))
        // Route the dispatcher type literal to the XDR proxy dispatcher.
        bind(XdrProxyGuiceModuleConfigureClosure()).to(XdrProxyDispatcher::class.java)

        // Only one branch runs per module instance, because both stacks bind ConnectServer and
        // RecordParserFactory and Guice rejects duplicate bindings.
        if (http) {
            bindHttpServer()
        } else {
            bindTcpServer()
        }
    }

    private fun installLoggingModule() {
        // Logger names mapped to levels are handed to LoggingGuiceModule at info alongside the
        // configured logging settings.
        val classLogLevels = mapOf(
            "io.netty" to "info",
            "org.glassfish" to "info",
            "io.undertow" to "info",
            "com.aerospike.connect.outbound.server.manage.app.ManageExceptionMapper" to "info"
        )
        install(LoggingGuiceModule(config = config.logging, classLogLevels))
    }

    private fun bindHttpServer() {
        bind(HttpConnectDelegate::class.java).to(XdrProxyGuiceModuleBindHttpServerClosure())
        // Assisted injection lets the caller pass the InputStream and ContentHandler when it
        // creates a parser, while Guice supplies everything else; RecordParser resolves to the
        // HTTP parser here.
        install(
            FactoryModuleBuilder()
                .implement(
                    RecordParser::class.java,
                    XdrProxyHttpRecordParser::class.java
                )
                .build(
                    RecordParserFactory::class.java
                )
        )
        bind(ConnectServer::class.java).to(HttpConnectServer::class.java)
    }

    private fun bindTcpServer() {
        bind(TcpConnectDelegate::class.java).to(XdrProxyGuiceModuleBindTcpServerClosure())
        // Same factory shape as the HTTP stack, but it produces the TCP parser, which reads no
        // protocol version line.
        install(
            FactoryModuleBuilder()
                .implement(
                    RecordParser::class.java,
                    XdrProxyTcpRecordParser::class.java
                )
                .build(
                    RecordParserFactory::class.java
                )
        )
        bind(ConnectServer::class.java).to(TcpConnectServer::class.java)
    }

    /**
     * Being a singleton, one selector is shared by all injectors of it, built from the event loops
     * held by the named async ClientPolicy and the named delegate thread count.
     */
    @Provides
    @Singleton
    @Inject
    fun getEventLoopSelector(
        @Named("com.aerospike.connect.inject.AerospikeGuiceModule.ASYNC_AEROSPIKE_POLICY")
        policy: ClientPolicy,
        @Named("com.aerospike.connect.outbound.tcp.TcpConnectServer.NUM_CONNECT_DELEGATE_THREADS")
        numThreads: Int
    ): EventLoopSelector {
        val eventLoops: EventLoops = policy.eventLoops
        return EventLoopSelector(eventLoops, numThreads)
    }

    @Provides
    @Singleton
    @Inject
    fun config(): XdrProxyConfig {
        return config
    }

    /**
     * Returns the same object as config(), so injecting OutboundConfig and XdrProxyConfig yields
     * one shared instance.
     */
    @Provides
    @Singleton
    @Inject
    fun outboundConfig(): OutboundConfig {
        return config
    }

    /**
     * The parameter resolves through config() above, so this is the service section of the
     * module's own config.
     */
    @Provides
    @Singleton
    @Inject
    fun serviceConfig(config: XdrProxyConfig): ConnectServerConfig {
        return config.service
    }

    @Provides
    @Singleton
    @Inject
    fun aerospikeConfig(
        config: XdrProxyConfig
    ): AerospikeClientConfig {
        return config.aerospikeClient
    }
}
