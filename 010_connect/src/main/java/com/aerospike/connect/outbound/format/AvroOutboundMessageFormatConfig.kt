/*
 * Avro output format config bound from the "schema", "schema-file" and "stringify-map-keys" JSON
 * properties; validate checks the schema source through the base class, then type-checks the
 * parsed schema.
 */
package com.aerospike.connect.outbound.format

import com.aerospike.connect.handler.AvroMapHandler
import com.aerospike.connect.handler.AvroRecordHandler
import com.fasterxml.jackson.annotation.JsonProperty

import java.io.File

import org.apache.avro.Schema

data class AvroOutboundMessageFormatConfig(
    @JsonProperty(value = "schema", required = false)
    val schemaText: String? = null,
    @JsonProperty(value = "schema-file")
    val schemaFile: File? = null,
    @JsonProperty(value = "stringify-map-keys")
    override val stringifyMapKeys: Boolean = false,
) : OutboundMessageFormatConfig,
    AvroFormatConfig(schemaText, schemaFile) {

    val avroSchema by lazy {
        parseSchema(schemaJson)
    }

    override fun validate() {
        validateSchema()

        // The top-level schema type picks the handler check; any type other than record or map,
        // such as an array, is rejected.
        when (avroSchema.type) {
            Schema.Type.RECORD -> AvroRecordHandler.assertSchemaValid(avroSchema)
            Schema.Type.MAP -> AvroMapHandler.assertSchemaValid(avroSchema)
            else -> throw Exception("avro schema should of type map or record")
        }
    }
}
