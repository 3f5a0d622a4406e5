/*
 * Holds the connector's parsed settings: the generic outbound options handed to
 * DefaultOutboundConfig plus the required Kafka producer properties. Construction copies
 * producerProps into kafkaProducerProps and forces byte serializers for key and value. validate
 * then runs the base checks, parses the copied producer properties against Kafka's producer
 * definition, and checks each Kafka Avro format at top level, namespace level and set level. The
 * companion lists are what the connector offers as allowed classes, and equals and hashCode cover
 * both property maps on top of the base.
 */
package com.aerospike.connect.kafka.outbound.config

import com.aerospike.connect.kafka.outbound.parser.KafkaAvroBatchOutboundRecordGenerator
import com.aerospike.connect.kafka.outbound.parser.KafkaAvroOutboundRecordGenerator
import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.outbound.batching.BatchingConfig
import com.aerospike.connect.outbound.bintransform.BinTransformConfig
import com.aerospike.connect.outbound.config.DefaultOutboundConfig
import com.aerospike.connect.outbound.config.DefaultXdrExchangeDispatchConfig
import com.aerospike.connect.outbound.config.DefaultXdrExchangeNamespaceConfig
import com.aerospike.connect.outbound.config.DefaultXdrExchangeProcessingConfig
import com.aerospike.connect.outbound.config.DynamicFieldSource
import com.aerospike.connect.outbound.config.DynamicFieldSourceNone
import com.aerospike.connect.outbound.config.DynamicFieldSourceSystemDefault
import com.aerospike.connect.outbound.format.AvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.FlatJsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.JsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.KafkaAvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.MessagePackOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.kafka.KafkaOutboundMetadata
import com.aerospike.connect.outbound.ordering.RecordOrderingConfig
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.transformer.CustomOutboundRecordTransformerConfig
import com.fasterxml.jackson.annotation.JsonProperty
import io.confluent.kafka.serializers.KafkaAvroSerializerConfig
import io.confluent.kafka.serializers.subject.TopicNameStrategy
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.common.serialization.BytesSerializer

/**
 * The message-key default reads batching, declared earlier: with no batching it is
 * DynamicFieldSourceSystemDefault, with batching it is DynamicFieldSourceNone. service defaults to
 * port 8080, logging to console output, and producer-props must be present in the JSON.
 */
class KafkaOutboundConfig(
    @JsonProperty("bin-transforms")
    binTransforms: BinTransformConfig? = null,
    routing: RoutingConfig? = null,
    @JsonProperty("format")
    messageFormat: OutboundMessageFormatConfig? = null,
    @JsonProperty("record-ordering")
    recordOrdering: RecordOrderingConfig? = null,
    @JsonProperty("custom-transformer")
    customTransformer: CustomOutboundRecordTransformerConfig? = null,
    batching: BatchingConfig? = null,
    @JsonProperty("message-key")
    destinationIdSource: DynamicFieldSource? =
        if (batching == null) DynamicFieldSourceSystemDefault()
        else DynamicFieldSourceNone(),
    namespaces: Map<String, DefaultXdrExchangeNamespaceConfig> = mapOf(),
    service: ConnectServerConfig = ConnectServerConfig(ports = listOf(8080)),
    logging: LoggingConfig = LoggingConfig(enableConsoleLogging = true),
    @JsonProperty("port-based-config")
    portBasedRecordProcessingConfig:
    Map<Int, DefaultXdrExchangeProcessingConfig> = mapOf(),

    @JsonProperty("producer-props", required = true)
    val producerProps: Map<String, Any>
) : DefaultOutboundConfig(
    binTransforms,
    routing,
    messageFormat,
    recordOrdering,
    customTransformer,
    batching,
    destinationIdSource,
    namespaces,
    service,
    logging,
    portBasedRecordProcessingConfig,
) {
    /**
     * A separate mutable copy, so the forced serializer entries go here while producerProps keeps
     * exactly what the user wrote; toString, equals and hashCode include both.
     */
    val kafkaProducerProps: MutableMap<String, Any> =
        producerProps.toMutableMap()

    /**
     * Runs after the copy above is initialised and overwrites any user-supplied key or value
     * serializer, so the producer always receives BytesSerializer for both.
     */
    init {
        kafkaProducerProps[ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG] =
            BytesSerializer::class.java.canonicalName
        kafkaProducerProps[ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG] =
            BytesSerializer::class.java.canonicalName
    }

    companion object {
        val validCustomFormatMetadataClasses: List<Class<out OutboundMetadata>> =
            listOf(
                KafkaOutboundMetadata::class.java
            )

        /**
         * The only accepted custom route value type is a String, used as the topic name.
         */
        val validCustomRoutingClasses: List<Class<String>> =
            listOf(
                String::class.java // Topic-name
            )

        /**
         * The five inbuilt formats accepted for messages, including the Kafka Avro format checked
         * further down.
         */
        val validInbuiltFormatClasses: List<Class<out OutboundMessageFormatConfig>> =
            listOf(
                AvroOutboundMessageFormatConfig::class.java,
                FlatJsonOutboundMessageFormatConfig::class.java,
                JsonOutboundMessageFormatConfig::class.java,
                KafkaAvroOutboundMessageFormatConfig::class.java,
                MessagePackOutboundMessageFormatConfig::class.java
            )
    }

    override fun validate(
        validInbuiltFormatClasses:
        List<Class<out OutboundMessageFormatConfig>>,
        validInbuiltPayloadFormatClasses:
        List<Class<out OutboundMessageFormatConfig>>,
        validCustomFormatMetadataClasses:
        List<Class<out OutboundMetadata>>,
        validCustomRouteClasses: List<Class<*>>
    ) {
        // Base checks run first; any failure throws and skips the Kafka-specific checks that
        // follow, which themselves run producer props before Avro formats.
        super.validate(
            validInbuiltFormatClasses,
            validInbuiltPayloadFormatClasses,
            validCustomFormatMetadataClasses,
            validCustomRouteClasses
        )
        validateProducerProps()
        validateAllKafkaAvroConfigs()
    }

    /**
     * The top-level format is checked with the top-level batching flag, and its errors are not
     * prefixed. Namespace and set errors are rewrapped with their location, for example "invalid
     * config for namespace=ns1, set=s1: ...".
     */
    private fun validateAllKafkaAvroConfigs() {
        // check default message format
        if (messageFormat is KafkaAvroOutboundMessageFormatConfig) {
            validateKafkaAvroConfig(
                messageFormat as KafkaAvroOutboundMessageFormatConfig,
                isBatchingEnabled
            )
        }

        // check namespace and set kafka avro configs
        for ((ns, nsConfig) in namespaces) {
            val nsFormatConfig = nsConfig.messageFormat
            if (nsFormatConfig is KafkaAvroOutboundMessageFormatConfig) {
                try {
                    validateKafkaAvroConfig(
                        nsFormatConfig, nsConfig.isBatchingEnabled
                    )
                } catch (e: Exception) {
                    throw Exception("invalid config for namespace $ns: ${e.message}", e)
                }
            }
            // Each set is checked with its own batching flag, independently of its namespace's
            // format.
            for ((set, setConfig) in nsConfig.sets) {
                val setFormatConfig = setConfig.messageFormat
                if (setFormatConfig is KafkaAvroOutboundMessageFormatConfig) {
                    try {
                        validateKafkaAvroConfig(
                            setFormatConfig,
                            setConfig.isBatchingEnabled
                        )
                    } catch (e: Exception) {
                        throw Exception(
                            "invalid config for namespace=$ns, set=$set: ${e.message}",
                            e
                        )
                    }
                }
            }
        }
    }

    /**
     * The format's props are parsed with the Confluent Avro serializer's base definition, and
     * parse errors are rewrapped with the prefix "invalid kafka avro props". The schema and
     * metadata key are then checked by the batch or the single-record generator, chosen by
     * isBatchingEnabled.
     */
    private fun validateKafkaAvroConfig(
        config: KafkaAvroOutboundMessageFormatConfig,
        isBatchingEnabled: Boolean
    ) {
        val parsedConfigs = try {
            KafkaAvroSerializerConfig.baseConfigDef().parse(config.props)
        } catch (e: Exception) {
            throw Exception("invalid kafka avro props: ${e.message}", e)
        }
        val key = KafkaAvroSerializerConfig.VALUE_SUBJECT_NAME_STRATEGY
        // Parsing turns a class-typed setting into a Class object, so it is compared with the
        // class itself. The library's default for this key is TopicNameStrategy, so props that
        // leave it unset are rejected as well.
        if (parsedConfigs[key] == TopicNameStrategy::class.java) {
            throw Exception("invalid $key in producer props, TopicNameStrategy disallowed")
        }
        if (isBatchingEnabled) {
            KafkaAvroBatchOutboundRecordGenerator.assertSchemaValid(
                config.avroSchema, config.metadataKey
            )
        } else {
            KafkaAvroOutboundRecordGenerator.assertSchemaValid(
                config.avroSchema, config.metadataKey
            )
        }
    }

    /**
     * Parses the copy with the forced serializers in place, so those two entries are always
     * present. A missing required setting such as bootstrap.servers makes parse throw; the parsed
     * result is only a check and is discarded.
     */
    private fun validateProducerProps() {
        try {
            ProducerConfig.configDef().parse(kafkaProducerProps)
        } catch (e: Exception) {
            throw Exception("invalid producer props", e)
        }
    }

    override fun toString(): String {
        return "KafkaOutboundConfig(" +
            "producerProps=$producerProps, " +
            "kafkaProducerProps=$kafkaProducerProps, " +
            "base=${super.toString()}" +
            ")"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, so a subclass instance never equals a
        // KafkaOutboundConfig.
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as KafkaOutboundConfig

        return producerProps == other.producerProps &&
            kafkaProducerProps == other.kafkaProducerProps
    }

    /**
     * Mixes the base hash with both maps using the same fields equals compares, so equal configs
     * hash alike.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + producerProps.hashCode()
        result = 31 * result + kafkaProducerProps.hashCode()
        return result
    }
}
