/*
 * Holds the Kafka outbound configuration read from YAML, with defaults for each section except
 * producer-props. Its companion registers deserializers that must be on the mapper before parsing.
 * At construction, kafkaProducerProps forces byte serializers onto a copy of the producer
 * properties. validate then checks the shared outbound rules, the service and logging sections,
 * and finally the producer properties against Kafka's ProducerConfig definition.
 */
package com.aerospike.connect.kafka.outbound.config

import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.outbound.config.OutboundConfig
import com.aerospike.connect.outbound.config.OutboundNamespaceConfig
import com.aerospike.connect.outbound.config.TopicDestinationRoutingConfigDeserializer
import com.aerospike.connect.outbound.converter.BinTransformConfig
import com.aerospike.connect.outbound.filter.FilterConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.router.TopicOutboundRoute
import com.aerospike.connect.outbound.router.transforms.StringTransform
import com.aerospike.connect.outbound.router.transforms.StringTransformDeserializer
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.module.SimpleModule
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.common.serialization.BytesSerializer

/**
 * Omitted sections fall back to these defaults, such as service on port 8080 and logging with
 * console output enabled.
 */
data class KafkaOutboundConfig(val service: ConnectServerConfig = ConnectServerConfig(port = 8080),
                               val logging: LoggingConfig = LoggingConfig(enableConsoleLogging = true),
                               @JsonProperty("bin-transforms")
                               override val binTransforms: BinTransformConfig? = null,
                               override val routing: RoutingConfig? = null,
                               @JsonProperty("format")
                               override val messageFormat: OutboundMessageFormatConfig? = null,
                               override val namespaces: Map<String, OutboundNamespaceConfig> = emptyMap(),
                               val filter: FilterConfig? = null,
                               @JsonProperty("producer-props", required = true)
                               private val producerProps: Map<String, Any>): OutboundConfig {
    companion object {
        fun addDeserializers(module: SimpleModule) {
            module.addDeserializer(StringTransform::class.java,
                    StringTransformDeserializer())
            TopicDestinationRoutingConfigDeserializer.addDeserializers(module)
        }
    }
    /**
     * Works on a copy, so the deserialized map stays unchanged. Any user-supplied serializers are
     * overwritten: producer-props {key.serializer: X} ends up with BytesSerializer's canonical
     * name.
     */
    val kafkaProducerProps = producerProps.toMutableMap().also {props ->
        props["key.serializer"] = BytesSerializer::class.java.canonicalName
        props["value.serializer"] = BytesSerializer::class.java.canonicalName
    }

    override fun routeType(): Class<*> {
        return TopicOutboundRoute::class.java
    }
    
    @Throws(Exception::class)
    override fun validate() {
        // Shared outbound checks run first, so their errors surface before the service, logging or
        // producer errors.
        super.validate()
        service.validate()
        logging.validate()
        validateProducerProps()
    }

    private fun validateProducerProps() {
        try {
            // ConfigDef.parse converts each defined key to its declared type and throws on values
            // that do not fit, such as a non-numeric string for a numeric setting.
            ProducerConfig.configDef().parse(kafkaProducerProps)
        } catch (e: Exception) {
            // The cause is kept so the specific Kafka config error stays visible beneath this
            // general message.
            throw Exception("invalid producer props", e)
        }
    }
}
