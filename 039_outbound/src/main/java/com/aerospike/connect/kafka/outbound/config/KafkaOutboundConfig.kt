/*
 * Holds the Kafka connector's configuration as Jackson reads it. Generic outbound settings are
 * passed to DefaultOutboundConfig, and the required producer properties are added here. A derived
 * copy of those properties is built at construction, with both serializers forced to
 * BytesSerializer. validate runs the base checks first and then parses the derived producer
 * properties against Kafka's ProducerConfig definition. Last, it checks every Kafka Avro format it
 * finds at the top level, per namespace and per set. The companion object lists the classes
 * allowed as inbuilt formats, custom metadata and custom routing.
 */
package com.aerospike.connect.kafka.outbound.config

import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.outbound.config.DefaultOutboundConfig
import com.aerospike.connect.outbound.config.DefaultXdrExchangeNamespaceConfig
import com.aerospike.connect.outbound.config.DefaultXdrExchangeProcessingConfig
import com.aerospike.connect.outbound.converter.BinTransformConfig
import com.aerospike.connect.outbound.format.AvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.FlatJsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.JsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.KafkaAvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.MessagePackOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.kafka.KafkaOutboundMetadata
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.transformer.CustomOutboundRecordTransformerConfig
import com.fasterxml.jackson.annotation.JsonProperty
import io.confluent.kafka.serializers.KafkaAvroSerializerConfig
import io.confluent.kafka.serializers.subject.TopicNameStrategy
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.common.serialization.BytesSerializer

/**
 * Only producer-props is required. If omitted, service falls back to port 8080, logging falls back
 * to console logging, and the map parameters fall back to empty maps.
 */
class KafkaOutboundConfig(
    @JsonProperty("bin-transforms") binTransforms: BinTransformConfig? = null,
    routing: RoutingConfig? = null,
    @JsonProperty("format") messageFormat: OutboundMessageFormatConfig? = null,
    @JsonProperty("custom-transformer") customTransformer: CustomOutboundRecordTransformerConfig? = null,
    namespaces: Map<String, DefaultXdrExchangeNamespaceConfig> = emptyMap(),
    service: ConnectServerConfig = ConnectServerConfig(port = listOf(8080)),
    logging: LoggingConfig = LoggingConfig(enableConsoleLogging = true),
    @JsonProperty(value = "port-based-config")
    portBasedRecordProcessingConfig: Map<Int, DefaultXdrExchangeProcessingConfig> = emptyMap(),
    @JsonProperty("producer-props", required = true) private val producerProps: Map<String, Any>,
) : DefaultOutboundConfig(
    binTransforms,
    routing,
    messageFormat,
    customTransformer,
    namespaces,
    service,
    logging,
    portBasedRecordProcessingConfig,
) {
    /**
     * toMutableMap builds a new map, so the overrides leave producerProps untouched. For example,
     * {"key.serializer": "X", "acks": "all"} becomes {"key.serializer": BytesSerializer, "acks":
     * "all", "value.serializer": BytesSerializer}.
     */
    val kafkaProducerProps: Map<String, Any> = producerProps.toMutableMap().apply {
        // Always override the serializers with BytesSerializer.
        this["key.serializer"] = BytesSerializer::class.java.canonicalName
        this["value.serializer"] = BytesSerializer::class.java.canonicalName
    }

    @Throws(Exception::class)
    override fun validate(
        validInbuiltFormatClasses: List<Class<out OutboundMessageFormatConfig>>,
        validCustomFormatMetadataClasses: List<Class<out OutboundMetadata>>,
        validCustomRouteClasses: List<Class<*>>,
    ) {
        // The checks run in a fixed order: base, then producer props, then Avro formats. The first
        // one that throws stops the rest, so only the earliest error is reported.
        super.validate(validInbuiltFormatClasses, validCustomFormatMetadataClasses, validCustomRouteClasses)
        validateProducerProps()
        validateAllKafkaAvroConfigs()
    }

    private fun validateAllKafkaAvroConfigs() {
        // The top-level format gets no added context, so its error carries only the message from
        // validateKafkaAvroConfig.
        messageFormat?.let {
            if (it is KafkaAvroOutboundMessageFormatConfig) {
                validateKafkaAvroConfig(it)
            }
        }

        // Namespace and set failures are rethrown with the namespace, and the set where it
        // applies, put before the message, and the original exception is kept as the cause. A
        // set's format is checked even when its namespace defines none.
        for ((namespace, namespaceConfig) in namespaces) {
            val defaultNamespaceFormatConfig = namespaceConfig.messageFormat
            if (defaultNamespaceFormatConfig is KafkaAvroOutboundMessageFormatConfig) {
                try {
                    validateKafkaAvroConfig(defaultNamespaceFormatConfig)
                } catch (e: Exception) {
                    throw Exception("invalid config for namespace $namespace: ${e.message}", e)
                }
            }

            for ((set, setConfig) in namespaceConfig.sets) {
                val messageFormat = setConfig.messageFormat

                if (messageFormat is KafkaAvroOutboundMessageFormatConfig) {
                    try {
                        validateKafkaAvroConfig(messageFormat)
                    } catch (e: Exception) {
                        throw Exception("invalid config for namespace=$namespace, set=$set: ${e.message}", e)
                    }
                }
            }
        }
    }

    private fun validateKafkaAvroConfig(config: KafkaAvroOutboundMessageFormatConfig) {
        val parsedConfigs = try {
            // Parsing uses the Confluent serializer base definition, which fills in defaults and
            // rejects values of the wrong type or missing required values. Any failure while
            // parsing is rethrown as an invalid kafka avro props error.
            KafkaAvroSerializerConfig.baseConfigDef().parse(config.props)
        } catch (e: Exception) {
            throw Exception("invalid kafka avro props: ${e.message}", e)
        }

        // The check compares parsed values, so a default supplied by the config definition counts
        // as well as a strategy the user wrote explicitly.
        if (parsedConfigs[KafkaAvroSerializerConfig.VALUE_SUBJECT_NAME_STRATEGY] == TopicNameStrategy::class.java) {
            throw Exception("invalid ${KafkaAvroSerializerConfig.VALUE_SUBJECT_NAME_STRATEGY} in producer props," +
                    " TopicNameStrategy disallowed")
        }
    }

    private fun validateProducerProps() {
        try {
            // The derived map is validated, not producerProps, so the forced BytesSerializer
            // entries are part of the check. The parse result is thrown away, because only the
            // error matters here.
            ProducerConfig.configDef().parse(kafkaProducerProps)
        } catch (e: Exception) {
            throw Exception("invalid producer props", e)
        }
    }

    /**
     * Equality covers the base class fields plus both the raw and the derived producer maps.
     * hashCode mixes in the same fields with the usual multiplier of 31, so equal configs hash
     * alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KafkaOutboundConfig) return false
        if (!super.equals(other)) return false

        if (producerProps != other.producerProps) return false
        if (kafkaProducerProps != other.kafkaProducerProps) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + producerProps.hashCode()
        result = 31 * result + kafkaProducerProps.hashCode()
        return result
    }

    override fun toString(): String {
        return "KafkaOutboundConfig(" +
            "producerProps=$producerProps" +
            ", kafkaProducerProps=$kafkaProducerProps" +
            ", base=${super.toString()}" +
        ")"
    }

    companion object {
        /**
         * Custom format metadata must be KafkaOutboundMetadata, and custom routing accepts only
         * String.
         */
        val validCustomFormatMetadataClasses: List<Class<out OutboundMetadata>> = listOf(
            KafkaOutboundMetadata::class.java,
        )

        val validCustomRoutingClasses: List<Class<String>> = listOf(
            String::class.java,
        )

        /**
         * Five inbuilt formats are allowed. Only KafkaAvroOutboundMessageFormatConfig gets extra
         * checks, in validateAllKafkaAvroConfigs.
         */
        val validInbuiltFormatClasses: List<Class<out OutboundMessageFormatConfig>> = listOf(
            AvroOutboundMessageFormatConfig::class.java,
            FlatJsonOutboundMessageFormatConfig::class.java,
            JsonOutboundMessageFormatConfig::class.java,
            KafkaAvroOutboundMessageFormatConfig::class.java,
            MessagePackOutboundMessageFormatConfig::class.java,
        )
    }
}
