/*
 * Guice module that wires a Pulsar inbound connector. During configure it sets product name and
 * version system properties from the package manifest, then rekeys the configured topics as
 * topic-type sources. It installs the generic inbound module with a per-source module that binds
 * the transformer invoker to the Pulsar one, followed by the Aerospike client module and the
 * metrics module. The provider methods expose the connector config and its Aerospike client config
 * as singletons.
 */
package com.aerospike.connect.pulsar.inbound

import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.inbound.InboundModule
import com.aerospike.connect.inbound.config.SourceInfo
import com.aerospike.connect.inbound.config.SourceType
import com.aerospike.connect.inbound.transformer.AbstractInboundTransformerInvoker
import com.aerospike.connect.inject.AerospikeGuiceModule
import com.aerospike.connect.logging.AboutConnector
import com.aerospike.connect.metrics.inject.MetricsGuiceModule
import com.aerospike.connect.pulsar.inbound.config.PulsarInboundConfig
import com.aerospike.connect.pulsar.inbound.config.PulsarTopicConfig
import com.aerospike.connect.pulsar.inbound.transformer.PulsarInboundTransformerInvoker
import com.google.inject.AbstractModule
import com.google.inject.Provides
import jakarta.inject.Singleton

class PulsarInboundModule(
    private val pulsarInboundConfig: PulsarInboundConfig,
) : AbstractModule() {

    override fun configure() {
        // Each topic name becomes a SourceInfo of type TOPIC, and the topic configs stay as the
        // values.
        val configuredSources: Map<SourceInfo, PulsarTopicConfig> = pulsarInboundConfig.topics
            .mapKeys {
                SourceInfo(SourceType.TOPIC, it.key)
            }
        // The product properties are set before the inbound, Aerospike and metrics modules are
        // installed.
        resolveConnectorAppId()
        installInboundModule(configuredSources)
        install(AerospikeGuiceModule(pulsarInboundConfig.aerospikeClientConfig))
        install(MetricsGuiceModule(pulsarInboundConfig.logging.tickerIntervalSeconds, AboutConnector.name))
    }

    private fun installInboundModule(configuredSources: Map<SourceInfo, PulsarTopicConfig>) {
        // The source order is taken from the raw topic-name keys, in that map's iteration order.
        val orderedSources = pulsarInboundConfig.topics.keys.toList()
        // Each source gets its own one-element list holding an anonymous module with the same
        // binding, so topics "a" and "b" each map to one such module.
        val sourcesToModules = configuredSources.mapValues{
            listOf(object : AbstractModule() {
                override fun configure() {
                    bind(AbstractInboundTransformerInvoker::class.java)
                        .to(PulsarInboundTransformerInvoker::class.java)
                }
            })
        }
        install(InboundModule(orderedSources, configuredSources, sourcesToModules))
    }

    /**
     * Publishes the product name and version from the package manifest as
     * system properties, with defaults when they are missing or blank.
     */
    private fun resolveConnectorAppId() {
        val pkg = PulsarInboundModule::class.java.`package`

        // The package may be null, hence the safe calls, and a title of "  " trims to blank, so it
        // falls back to "pulsar-inbound".
        val implTitle = pkg?.implementationTitle
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "pulsar-inbound"

        val specVersion = pkg?.specificationVersion
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "N/A"

        System.setProperty("connect.product.name", implTitle)
        System.setProperty("connect.product.version", specVersion)
    }

    @Provides
    @Singleton
    private fun getPulsarInboundConfig(): PulsarInboundConfig {
        // This returns the instance given to the constructor, so injected code shares that config
        // object.
        return pulsarInboundConfig
    }

    @Provides
    @Singleton
    private fun getAerospikeClientConfig(): AerospikeClientConfig {
        return pulsarInboundConfig.aerospikeClientConfig
    }
}
