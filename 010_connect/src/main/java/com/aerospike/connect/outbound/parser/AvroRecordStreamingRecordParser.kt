/*
 * Encodes the key and value from the inherited Avro record handler as Avro binary and wraps them
 * in an AvroRecord. The constructor accepts only a record-type value schema.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.handler.AvroRecordHandler
import java.io.ByteArrayOutputStream
import org.apache.avro.Schema
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.generic.GenericRecord
import org.apache.avro.io.EncoderFactory

class AvroRecordStreamingRecordParser(valueSchema: Schema, stringifyMapKeys: Boolean) :
    AvroRecordHandler(valueSchema, stringifyMapKeys), StreamingRecordParser {
    init {
        if (valueSchema.type != Schema.Type.RECORD) throw Exception("schema type should be record, but is ${valueSchema.type}")
    }

    override fun get(): BytesOutboundRecord {
        val value = getValue()
        val key = serialize(getKey(), keySchema).toByteArray()
        // The value is written with the schema carried by the record itself, not the schema given
        // to the constructor.
        val rawValue = serialize(value, value.schema)
        return AvroRecord(key, rawValue.toByteArray())
    }

    private fun serialize(value: GenericRecord, schema: Schema): ByteArrayOutputStream {
        val out = ByteArrayOutputStream()
        val writer = GenericDatumWriter<GenericRecord>(schema)

        val encoder = EncoderFactory.get().binaryEncoder(out, null)

        writer.write(value, encoder)
        // Pushes buffered encoder output into the stream before it is returned.
        encoder.flush()
        return out
    }
}
