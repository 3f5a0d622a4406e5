/*
 * Holds the kafka-avro format settings that Jackson binds from config. The inline schema and the
 * schema file go to AvroFormatConfig, and the registry topic and props must both be present.
 */
package com.aerospike.connect.outbound.format

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty

import java.io.File

import org.apache.avro.Schema

data class KafkaAvroOutboundMessageFormatConfig(
    @JsonProperty(value = "schema") val schemaText: String? = null,
    @JsonProperty(value = "schema-file") val schemaFile: File? = null,
    @JsonProperty(value = "metadata-key") val metadataKey: String? = null,
    @JsonProperty(value = "registry-topic", required = true) @JsonAlias(value = ["topic"]) val topic: String,
    @JsonProperty(required = true) val props: Map<String, Any>,
    @JsonProperty(value = "stringify-map-keys", required = false)
    override val stringifyMapKeys: Boolean = true
) : AvroFormatConfig(schemaText, schemaFile), OutboundMessageFormatConfig {

    /**
     * Batching makes no difference here; only the inherited schema check runs.
     */
    override fun validate(isBatchingEnabled: Boolean) = validateSchema()

    /**
     * Parsed on first access and cached, so later reads reuse one Schema.
     */
    val avroSchema: Schema by lazy {
        parseSchema(schemaJson)
    }
}
