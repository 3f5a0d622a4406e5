/*
 * Packs the key and value gathered by the inherited Avro handler into one AvroRecord, each encoded
 * as binary Avro bytes. The value schema must be a record type, and this is checked at
 * construction.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.handler.AvroRecordHandler
import org.apache.avro.Schema
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.generic.GenericRecord
import org.apache.avro.io.EncoderFactory
import java.io.ByteArrayOutputStream

class AvroRecordStreamingRecordParser(
    valueSchema: Schema,
    stringifyMapKeys: Boolean,
) : AvroRecordHandler(valueSchema, stringifyMapKeys), StreamingRecordParser {

    init {
        // Any non-record schema fails construction, and the exception names the type it found.
        if (valueSchema.type != Schema.Type.RECORD) {
            throw Exception("schema type should be record, but is ${valueSchema.type}")
        }
    }

    override fun get(): BytesOutboundRecord {
        val value = getValue()
        // The key is encoded with the inherited keySchema.
        val keyBytes = serialize(getKey(), keySchema).toByteArray()
        val schema = value.schema
        // The value is encoded with the schema carried by the value, not with the constructor's
        // schema.
        val valueBytes = serialize(value, schema).toByteArray()
        return AvroRecord(keyBytes, valueBytes)
    }

    private fun serialize(record: GenericRecord, schema: Schema): ByteArrayOutputStream {
        val out = ByteArrayOutputStream()
        val writer = GenericDatumWriter<GenericRecord>(schema)
        // Passing null makes a fresh buffered encoder, so the flush below is needed before the
        // bytes reach out.
        val encoder = EncoderFactory.get().binaryEncoder(out, null)
        writer.write(record, encoder)
        encoder.flush()
        return out
    }
}
