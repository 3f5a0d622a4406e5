/*
 * Configures the connector-wide Guice bindings. It installs the shared OutboundGuiceModule with
 * the ESP dispatcher and metadata generator classes, binds one fixed-size executor, and eagerly
 * builds the map from destination ID to child injector. It also provides the config and a
 * user-agent string as singletons.
 */
package com.aerospike.connect.esp.outbound.inject

import com.aerospike.connect.esp.outbound.config.EspOutboundConfig
import com.aerospike.connect.esp.outbound.dispatcher.EspOutboundDispatcher
import com.aerospike.connect.esp.outbound.parser.EspOutboundMetadataGenerator
import com.aerospike.connect.logging.AboutConnector
import com.aerospike.connect.outbound.inject.OutboundGuiceModule
import com.google.inject.AbstractModule
import com.google.inject.Injector
import com.google.inject.Provides
import com.google.inject.TypeLiteral
import com.google.inject.name.Names
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

/**
 * Guice Module used during initialization of the ESP outbound connector.
 *
 * @property config The esp outbound configuration.
 * @property http Whether HTTP server should be started or not.
 */
class EspOutboundGuiceModule(
    private val config: EspOutboundConfig,
    private val http: Boolean,
) : AbstractModule() {
    companion object {
        const val EXECUTOR_THREAD_POOL =
            "com.aerospike.connect.esp.EspOutboundGuiceModule.executorThreadPool"
        const val ESP_USER_AGENT = "com.aerospike.connect.esp.EspOutboundGuiceModule.espUserAgent"
    }

    override fun configure() {
        // Bind common classes with assisted inject.
        install(
            OutboundGuiceModule(
                config,
                http,
                EspOutboundDispatcher::class.java,
                EspOutboundMetadataGenerator::class.java,
            ),
        )
        // One pool, sized by executorThreadPoolSize, is shared by everything that injects this
        // name.
        bind(Executor::class.java).annotatedWith(Names.named(EXECUTOR_THREAD_POOL)).toInstance(
            Executors.newFixedThreadPool(config.executorThreadPoolSize),
        )
        // A TypeLiteral is needed to key a generic Map; the eager binding makes every
        // destination's child injector, and its health checker, come into existence at startup.
        bind(object : TypeLiteral<Map<String, Injector>>() {})
            .toProvider(PerDestinationInjectorProvider::class.java)
            .asEagerSingleton()
    }

    /**
     * @return ESP Outbound Config object
     */
    @Provides
    @Singleton
    @Inject
    fun getEspOutboundConfig(): EspOutboundConfig {
        return config
    }

    @Inject
    @Provides
    @Singleton
    @Named(ESP_USER_AGENT)
    fun userAgent(aboutConnector: AboutConnector): String {
        // For example, a connector with name "esp" and version "1.0" yields "esp/1.0".
        return aboutConnector.name + "/" + aboutConnector.version
    }
}
