/*
 * An Avro output format config bound from schema, schema-file and stringify-map-keys. validate
 * checks the schema source, then accepts only a record or map schema and passes it to the matching
 * handler's checks.
 */
package com.aerospike.connect.outbound.format

import com.aerospike.connect.handler.AvroMapHandler
import com.aerospike.connect.handler.AvroRecordHandler
import com.fasterxml.jackson.annotation.JsonProperty

import java.io.File

import org.apache.avro.Schema

data class AvroOutboundMessageFormatConfig(
    @JsonProperty("schema") val schemaText: String? = null,
    @JsonProperty("schema-file") val schemaFile: File? = null,
    @JsonProperty("stringify-map-keys") override val stringifyMapKeys: Boolean = false
) :
    AvroFormatConfig(schemaText, schemaFile), OutboundMessageFormatConfig {

    /**
     * Parsed from the cached schemaJson separately from validateSchema's parse. Reading it before
     * validate skips the source checks.
     */
    val avroSchema: Schema by lazy {
        parseSchema(schemaJson)
    }

    override fun validate() {

        validateSchema()

        when (avroSchema.type) {

            Schema.Type.RECORD -> AvroRecordHandler.assertSchemaValid(avroSchema)
            Schema.Type.MAP -> AvroMapHandler.assertSchemaValid(avroSchema)
            else -> throw Exception("avro schema should be of type map or record")
        }
    }
}
