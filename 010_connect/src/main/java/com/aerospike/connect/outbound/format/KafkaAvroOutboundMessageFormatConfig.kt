/*
 * Holds the kafka-avro outbound format settings and checks them: validate runs the inherited
 * schema check, confirms the parsed Avro schema fits the optional metadata key, then parses the
 * producer props with the Confluent Avro serializer's config definition and rejects
 * TopicNameStrategy as the value subject strategy.
 */
package com.aerospike.connect.outbound.format

import com.aerospike.connect.handler.KafkaAvroRecordHandler
import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty
import io.confluent.kafka.serializers.KafkaAvroSerializerConfig
import io.confluent.kafka.serializers.subject.TopicNameStrategy
import org.apache.avro.Schema
import java.io.File

data class KafkaAvroOutboundMessageFormatConfig(
    @JsonProperty("schema") val schemaText: String? = null,
    @JsonProperty("schema-file") val schemaFile: File? = null,
    @JsonProperty("metadata-key") val metadataKey: String? = null,
    @JsonProperty("registry-topic", required = true) @JsonAlias("topic")
    val topic: String,
    @JsonProperty(required = true) val props: Map<String, Any>,
    @JsonProperty("stringify-map-keys")
    override val stringifyMapKeys: Boolean = false,
) : AvroFormatConfig(schemaText, schemaFile), OutboundMessageFormatConfig {
    /**
     * Parsed once, on first read, and validate reads it, so a bad schema fails during validation.
     */
    val avroSchema: Schema by lazy { parseSchema(schemaJson) }

    override fun validate() {
        validateSchema()

        // check for required metadata key if specified
        KafkaAvroRecordHandler.assertSchemaValid(avroSchema, metadataKey)

        // try the parsing function to check for required properties
        val parsedConfigs = try {
            KafkaAvroSerializerConfig.baseConfigDef().parse(props)
        } catch (e: Exception) {
            throw Exception("invalid kafka avro props", e)
        }

        val key = KafkaAvroSerializerConfig.VALUE_SUBJECT_NAME_STRATEGY
        // ConfigDef.parse fills in defaults and turns class names into Class objects, so props
        // that omit the value subject name strategy get the serializer's default TopicNameStrategy
        // and are rejected here too.
        if (parsedConfigs[key] == TopicNameStrategy::class.java) {
            throw Exception("invalid $key in producer props, TopicNameStrategy disallowed")
        }
    }
}
