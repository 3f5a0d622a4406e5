/*
 * Provides the command-line entry point for a connector that publishes Aerospike record updates to
 * Kafka, building on the generic outbound connector base class. Each override answers the base
 * class with Kafka-specific pieces: the config class to parse into, the Guice module to install
 * for the server, an extended JSON module for config parsing, and the lists of format, metadata
 * and routing classes that config validation accepts.
 */
package com.aerospike.connect.kafka.outbound

import com.aerospike.connect.kafka.outbound.config.KafkaOutboundConfig
import com.aerospike.connect.kafka.outbound.inject.KafkaOutboundGuiceModule
import com.aerospike.connect.outbound.config.TopicDestinationRoutingConfigDeserializer
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.server.OutboundConnector
import com.fasterxml.jackson.databind.module.SimpleModule
import com.google.inject.Module
import picocli.CommandLine

@CommandLine.Command(
    name = "aerospike-kafka-outbound",
    description = ["publishes aerospike record updates to Kafka"],
)
public open class KafkaOutboundConnector : OutboundConnector<KafkaOutboundConfig>() {
    override fun getOutboundConfigClass(): Class<KafkaOutboundConfig> {
        return outboundConfigClass
    }

    override fun getOutboundServerGuiceModules(config: KafkaOutboundConfig): List<Module> {
        return listOf(KafkaOutboundGuiceModule(config))
    }

    /**
     * Kept as a field so the override above returns the same Class object on every call.
     */
    private val outboundConfigClass: Class<KafkaOutboundConfig> = KafkaOutboundConfig::class.java

    override fun getConfigParsingJsonModule(): SimpleModule {
        // Starts from the base module so inherited deserializers stay registered, then adds the
        // topic-routing ones to it.
        val module = super.getConfigParsingJsonModule()
        TopicDestinationRoutingConfigDeserializer.addDeserializers(module, objectParserInjectables)
        return module
    }

    override fun getValidCustomFormatMetadataClasses(): List<Class<out OutboundMetadata>> {
        return KafkaOutboundConfig.validCustomFormatMetadataClasses
    }

    override fun getValidCustomRoutingClasses(): List<Class<*>> {
        return KafkaOutboundConfig.validCustomRoutingClasses
    }

    override fun getValidInbuiltFormats(): List<Class<out OutboundMessageFormatConfig>> {
        return KafkaOutboundConfig.validInbuiltFormatClasses
    }
}
