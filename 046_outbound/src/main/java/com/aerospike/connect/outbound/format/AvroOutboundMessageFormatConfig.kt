/*
 * Binds the avro outbound format settings and parses the schema once, on first use. validate
 * checks that the schema's shape matches the batching mode: an array of records or maps when
 * batching is on, and a bare record or map when it is off. Each accepted shape is then passed to
 * the matching generator's assertSchemaValid for deeper checks. The two is-methods let callers
 * choose a generator after validation, and they recognise both the bare form and the array-wrapped
 * form.
 */
package com.aerospike.connect.outbound.format

import com.aerospike.connect.outbound.batching.parser.AvroMapBatchOutboundRecordGenerator
import com.aerospike.connect.outbound.batching.parser.AvroRecordBatchOutboundRecordGenerator
import com.aerospike.connect.outbound.parser.AvroMapOutboundRecordGenerator
import com.aerospike.connect.outbound.parser.AvroRecordOutboundRecordGenerator
import com.fasterxml.jackson.annotation.JsonProperty
import org.apache.avro.Schema
import java.io.File

data class AvroOutboundMessageFormatConfig(
    @JsonProperty("schema") val schemaText: String? = null,
    @JsonProperty("schema-file") val schemaFile: File? = null,
    @JsonProperty("stringify-map-keys") override val stringifyMapKeys: Boolean = true
) : AvroFormatConfig(schemaText = schemaText, schemaFile = schemaFile), OutboundMessageFormatConfig {

    /**
     * Parsed from schemaJson on first access. Invalid text throws here, so validate calls
     * validateSchema first, which wraps that error with a clearer message.
     */
    val avroSchema by lazy {
        parseSchema(schemaJson)
    }

    override fun validate(isBatchingEnabled: Boolean) {
        validateSchema()
        if (isBatchingEnabled) {
            if (avroSchema.type != Schema.Type.ARRAY) {
                throw Exception("avro schema for batch should be of type array")
            }

            // elementType is read only after the array check above. For example, an array of
            // records goes to the record batch generator, and an array of strings is rejected.
            when (avroSchema.elementType.type) {
                Schema.Type.RECORD -> {
                    AvroRecordBatchOutboundRecordGenerator.assertSchemaValid(avroSchema)
                }

                Schema.Type.MAP -> {
                    AvroMapBatchOutboundRecordGenerator.assertSchemaValid(avroSchema)
                }

                else -> throw Exception("array element schema should be of type map or record for batching")
            }
        } else {
            when (avroSchema.type) {
                Schema.Type.RECORD -> {
                    AvroRecordOutboundRecordGenerator.assertSchemaValid(avroSchema)
                }

                Schema.Type.MAP -> {
                    AvroMapOutboundRecordGenerator.assertSchemaValid(avroSchema)
                }

                else -> {
                    throw Exception("avro schema should be of type map or record")
                }
            }
        }
    }

    /**
     * True for a record or an array of records. For a map schema this returns false and
     * isAvroMapSchema returns true.
     */
    fun isAvroRecordSchema(): Boolean {
        return avroSchema.type == Schema.Type.RECORD ||
            (avroSchema.type == Schema.Type.ARRAY && avroSchema.elementType.type == Schema.Type.RECORD)
    }

    fun isAvroMapSchema(): Boolean {
        return avroSchema.type == Schema.Type.MAP ||
            (avroSchema.type == Schema.Type.ARRAY && avroSchema.elementType.type == Schema.Type.MAP)
    }
}
