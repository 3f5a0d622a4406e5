/*
 * Holds the kafka-avro format settings read from JSON. These are an inline schema or a schema
 * file, an optional metadata key, the required registry topic (also accepted as "topic"), a props
 * map bound to the empty-named property, and the map-key flag.
 */
package com.aerospike.connect.outbound.format

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty

import java.io.File

import org.apache.avro.Schema

data class KafkaAvroOutboundMessageFormatConfig(
    @JsonProperty("schema")
    val schemaText: String? = null,

    @JsonProperty("schema-file")
    val schemaFile: File? = null,

    @JsonProperty("metadata-key")
    val metadataKey: String? = null,

    @JsonProperty("registry-topic", required = true)
    @JsonAlias("topic")
    val topic: String,

    @JsonProperty("", required = true)
    val props: Map<String, Any>,

    @JsonProperty("stringify-map-keys")
    override val stringifyMapKeys: Boolean = false
) : AvroFormatConfig(schemaText, schemaFile), OutboundMessageFormatConfig {
    /**
     * Parsed from the inherited schemaJson once, on first read; later reads return the same cached
     * Schema.
     */
    val avroSchema: Schema by lazy {
        parseSchema(schemaJson)
    }

    override fun validate() {
        validateSchema()
    }
}
