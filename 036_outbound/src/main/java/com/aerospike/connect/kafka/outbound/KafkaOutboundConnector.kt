/*
 * Starts a command-line connector that publishes record updates to Kafka by plugging
 * Kafka-specific pieces into the generic OutboundConnector base. The base is given the class to
 * parse configuration into, and the allowed format, metadata and routing classes, all read from
 * KafkaOutboundConfig's companion lists. From the parsed config it builds the Guice module, and it
 * also receives a JSON module carrying extra routing deserializers. main creates the connector and
 * passes the raw arguments to start.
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
    description = ["publishes aerospike record updates to Kafka"]
)
open class KafkaOutboundConnector : OutboundConnector<KafkaOutboundConfig>() {

    override val outboundConfigClass: Class<KafkaOutboundConfig> =
        KafkaOutboundConfig::class.java

    override fun getValidCustomFormatMetadataClasses(): List<Class<out OutboundMetadata>> =
        KafkaOutboundConfig.validCustomFormatMetadataClasses

    override fun getValidCustomRoutingClasses(): List<Class<*>> =
        KafkaOutboundConfig.validCustomRoutingClasses

    override fun getValidInbuiltFormats(): List<Class<out OutboundMessageFormatConfig>> =
        KafkaOutboundConfig.validInbuiltFormatClasses

    /**
     * Returns a single module built around the already parsed config, so Kafka bindings see the
     * same settings object the base validated.
     */
    override fun getOutboundServerGuiceModules(
        config: KafkaOutboundConfig
    ): List<Module> {
        return listOf(KafkaOutboundGuiceModule(config))
    }

    override fun getConfigParsingJsonModule(): SimpleModule {
        // Starts from the base module so its deserializers stay registered, then adds the topic
        // destination routing deserializers, which get objectParserInjectables for building
        // routing objects.
        val jsonModule = super.getConfigParsingJsonModule()
        TopicDestinationRoutingConfigDeserializer.addDeserializers(
            jsonModule,
            objectParserInjectables
        )
        return jsonModule
    }
}

fun main(args: Array<String>) {
    KafkaOutboundConnector().start(args)
}
