/*
 * Turns what the inherited Avro map handler collected into two Avro binary byte arrays: the key is
 * written with a fixed map schema and the value with the caller's map schema. The constructor
 * rejects any value schema that is not a map, so get() can write the value as a map.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.handler.AvroMapHandler
import java.io.ByteArrayOutputStream
import org.apache.avro.Schema
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.io.EncoderFactory

class AvroMapStreamingRecordParser(private val valueSchema: Schema, stringifyMapKeys: Boolean) :
    AvroMapHandler(valueSchema, stringifyMapKeys), StreamingRecordParser {

    init {
        if (valueSchema.type != Schema.Type.MAP) throw Exception("schema type should be map, but is ${valueSchema.type}")
    }

    override fun get(): BytesOutboundRecord {
        val key = serialize(getKey(), keySchema).toByteArray()
        val value = serialize(getValue(), valueSchema).toByteArray()
        return AvroMapRecord(key, value)
    }

    /**
     * Each call uses a new stream, writer and encoder; the binary encoder buffers, so without
     * flush the returned stream could miss bytes.
     */
    private fun serialize(map: Map<String, Any>, schema: Schema): ByteArrayOutputStream {
        val out = ByteArrayOutputStream()
        val writer = GenericDatumWriter<Any>(schema)
        val encoder = EncoderFactory.get().binaryEncoder(out, null)
        writer.write(map, encoder)
        encoder.flush()
        return out
    }

    companion object {
        /**
         * Key map values may be int, long, float, double, bytes or string; a value of another type
         * fails to write.
         */
        val keySchema: Schema = Schema.createMap(
            Schema.createUnion(
                listOf(
                    Schema.create(Schema.Type.INT),
                    Schema.create(Schema.Type.LONG),
                    Schema.create(Schema.Type.FLOAT),
                    Schema.create(Schema.Type.DOUBLE),
                    Schema.create(Schema.Type.BYTES),
                    Schema.create(Schema.Type.STRING)
                ))
        )
    }
}
