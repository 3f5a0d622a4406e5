/*
 * Guice module that wires the Kafka inbound connector. It keys each configured topic as a TOPIC
 * source and gives every source a one-element handler list. It then installs InboundModule, the
 * Aerospike client module and the metrics module, and binds the configs as singletons. Before
 * installing anything, configure publishes the product name and version as system properties.
 */
package com.aerospike.connect.kafka.inbound

import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.inbound.InboundModule
import com.aerospike.connect.inbound.config.SourceInfo
import com.aerospike.connect.inbound.config.SourceType
import com.aerospike.connect.inject.AerospikeGuiceModule
import com.aerospike.connect.kafka.inbound.config.KafkaInboundConfig
import com.aerospike.connect.kafka.inbound.config.KafkaTopicConfig
import com.aerospike.connect.logging.AboutConnector
import com.aerospike.connect.metrics.inject.MetricsGuiceModule
import com.google.inject.AbstractModule
import com.google.inject.Provides
import jakarta.inject.Singleton

class KafkaInboundModule(
    private val kafkaInboundConfig: KafkaInboundConfig,
    private val topics: List<String>,
) : AbstractModule() {
    override fun configure() {
        // Only the keys are rewrapped; each topic's KafkaTopicConfig value is kept unchanged.
        val configuredSources = kafkaInboundConfig.topics.mapKeys { (topic, _) -> SourceInfo(SourceType.TOPIC, topic) }

        resolveConnectorAppId()
        installInboundModule(configuredSources)
        install(AerospikeGuiceModule(kafkaInboundConfig.aerospikeClientConfig))
        install(MetricsGuiceModule(kafkaInboundConfig.logging.tickerIntervalSeconds, AboutConnector.name))
    }

    private fun installInboundModule(configuredSources: Map<SourceInfo, KafkaTopicConfig>) {
        // Every source gets its own new KafkaInboundModuleInstallInboundModuleClosure1x1 instance.
        val sourceHandlers = configuredSources.mapValues { listOf(KafkaInboundModuleInstallInboundModuleClosure1x1()) }
        install(InboundModule(topics, configuredSources, sourceHandlers))
    }

    private fun resolveConnectorAppId() {
        val packaze = KafkaInboundModule::class.java.`package`

        // A null package, a missing title or a blank one falls back to "kafka-inbound". For
        // example, "  " trims to blank, so ifBlank yields null.
        val productName = packaze
            ?.implementationTitle
            ?.trim()
            ?.ifBlank { null }
            ?: "kafka-inbound"

        val productVersion = packaze
            ?.specificationVersion
            ?.trim()
            ?.ifBlank { null }
            ?: "N/A"

        // System properties are JVM-wide, so any code in the process sees them once this has run.
        System.setProperty("connect.product.name", productName)
        System.setProperty("connect.product.version", productVersion)
    }

    /**
     * Returns the same instance passed to the constructor, so consumers share one config.
     */
    @Provides
    @Singleton
    private fun getKafkaInboundConfig() = kafkaInboundConfig

    @Provides
    @Singleton
    private fun getAerospikeClientConfig(): AerospikeClientConfig {
        return kafkaInboundConfig.aerospikeClientConfig
    }
}
