/*
 * Turns XDR change notifications into Avro-encoded key and value maps. Callbacks fill three
 * instance maps: recordStart or recordDelete writes key metadata into the key map and record
 * metadata into the value map, putValue converts each bin into the bins map, and recordEnd
 * attaches the bins map under "bins" when the schema allows it. getFormattedRecord then encodes
 * the value map with the caller's map schema and the key map with the fixed keySchema, both as
 * Avro binary.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Value
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.handler.AbstractHandler
import com.aerospike.connect.handler.ContentHandlerException
import com.aerospike.connect.handler.GenericAvroConverter
import com.aerospike.connect.outbound.AerospikeOperation
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

import mu.KotlinLogging

import org.apache.avro.Schema
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.io.EncoderFactory

class AvroMapOutboundRecordGenerator(
    private val valueSchema: Schema,
    stringifyMapKeys: Boolean
) : AbstractHandler(), StreamingOutboundRecordGenerator {

    companion object {

        private val log = KotlinLogging.logger {}

        /**
         * The metadata written by putMetadata and putKeyMetadata consists of strings, byte
         * buffers, numbers and booleans, so the value union must contain each of these types for
         * the writer to accept them.
         */
        internal val metadataTypes = setOf(
            Schema.Type.STRING,
            Schema.Type.BYTES,
            Schema.Type.LONG,
            Schema.Type.DOUBLE,
            Schema.Type.INT,
            Schema.Type.BOOLEAN
        )

        const val binsKey = "bins"

        /**
         * Fixed schema used for every key map, independent of the configured value schema.
         */
        val keySchema: Schema = Schema.createMap(
            Schema.createUnion(
                Schema.create(Schema.Type.LONG),
                Schema.create(Schema.Type.DOUBLE),
                Schema.create(Schema.Type.BYTES),
                Schema.create(Schema.Type.STRING)
            )
        )

        /**
         * Throws an exception if the schema is not valid for Avro MAP format.
         */
        @Suppress("ThrowsCount")
        fun assertSchemaValid(schema: Schema) {
            if (schema.type != Schema.Type.MAP) {
                throw Exception("Schema has to be a map type, but is ${schema.type}")
            }
            if (schema.valueType.type != Schema.Type.UNION) {
                throw Exception("Schema values have to be a union of map types, but is ${schema.valueType}")
            }
            // Ensure that all metadata types are present in the union
            metadataTypes.forEach {
                schema.valueType.types.find { type ->
                    type.type == it
                } ?: throw Exception("$it missing in map union type")
            }

            // Example: a map of union [string, bytes, long, double, int, boolean] passes with only
            // this warning; adding a map type to the union lets records carry bins.
            val mapSchema = schema.valueType.types.find { it.type == Schema.Type.MAP }
            if (mapSchema == null) {
                log.warn {
                    "maps type missing for bins in schema $schema." +
                            " This schema is valid when XDR is configured to ship only metadata and no bins."
                }
            }
        }
    }

    private val valueMap = mutableMapOf<String, Any?>()
    private val binsMap = mutableMapOf<String, Any?>()
    private val keyMap = mutableMapOf<String, Any?>()

    private val avroConverter: GenericAvroConverter = GenericAvroConverter(stringifyMapKeys)

    private val binsSchema: Schema?

    init {
        if (valueSchema.type != Schema.Type.MAP) {
            throw Exception("schema type should be map, but is ${valueSchema.type}")
        }
        assertSchemaValid(valueSchema)
        // The first map type in the union describes the bins map; null means the schema accepts
        // metadata only, which makes putValue throw and recordEnd skip bins.
        binsSchema = valueSchema.valueType.types.find { it.type == Schema.Type.MAP }
    }

    val key: Map<String, Any?>
        get() = keyMap

    val value: Map<String, Any?>
        get() = valueMap

    @Suppress("ThrowsCount")
    override fun putValue(name: String, value: Any?) {

        if (binsSchema == null) {
            throw ContentHandlerException(
                "cannot put bin into Avro map, " +
                    "Avro map schema $valueSchema missing \"maps\" type for bins")
        }

        // Each bin value is converted against the value type of that bins map, so all bins share
        // one schema.
        val fieldSchema = binsSchema.valueType

        try {
            val mapValue = avroConverter.convert(value, fieldSchema)
            binsMap[name] = mapValue
        } catch (e: Exception) {
            // Any conversion failure is rethrown as ContentHandlerException with the original
            // exception as its cause.
            throw ContentHandlerException(e)
        }
    }

    override fun recordStart(xdrRecordMetadata: XdrRecordMetadata) {
        putKeyMetadata(xdrRecordMetadata.key, keyMap)
        putMetadata(xdrRecordMetadata, valueMap)
    }

    override fun recordEnd() {
        // Without a map type in the union a nested bins map would not match the schema, so only
        // metadata is kept.
        if (binsSchema != null) {
            valueMap[binsKey] = binsMap
        }
    }

    override fun recordDelete(xdrRecordMetadata: XdrRecordMetadata) {
        putKeyMetadata(xdrRecordMetadata.key, keyMap)
        putMetadata(xdrRecordMetadata, valueMap)
    }

    private fun putMetadata(metadata: XdrRecordMetadata, map: MutableMap<String, Any?>) {
        // The value map repeats the key fields, so a consumer reading only the value still sees
        // namespace, set, user key and digest.
        putKeyMetadata(metadata.key, map)
        // Every operation other than WRITE is labelled delete; for example DURABLE_DELETE gives
        // msg "delete" and durable true below.
        map["msg"] = if (metadata.operation == AerospikeOperation.WRITE) "write" else "delete"

        // gen, lut and exp are left out entirely when null rather than written as null entries.
        if (metadata.generation != null) {
            map["gen"] = metadata.generation
        }

        if (metadata.lastUpdateTimeMs != null) {
            map["lut"] = metadata.lastUpdateTimeMs
        }

        if (metadata.expiryTime != null) {
            map["exp"] = metadata.expiryTime
        }

        if (metadata.operation.isDelete) {
            valueMap["durable"] = metadata.operation == AerospikeOperation.DURABLE_DELETE
        }
    }

    private fun putKeyMetadata(key: Key, map: MutableMap<String, Any?>) {
        map["namespace"] = key.namespace

        if (key.set != null) {
            map["set"] = key.set
        }

        if (key.userKey != null) {
            // User keys are mapped to plain values the Avro writer can encode; blobs become
            // ByteBuffers, and any other key type aborts the record with an exception.
            val userKey = when (key.userKey) {
                is Value.StringValue ->
                    key.userKey.asString
                is Value.LongValue ->
                    key.userKey.asInteger
                is Value.DoubleValue ->
                    key.userKey.asDouble
                is Value.BlobValue ->
                    convertBytes(key.userKey.asBlob)
                else -> throw Exception(
                    "invalid user key type: ${key.userKey::class.java}")
            }
            map["userKey"] = userKey
        }
        map["digest"] = convertBytes(key.digest)
    }

    /**
     * Avro's generic writer expects a ByteBuffer for BYTES; wrap shares the array instead of
     * copying it.
     */
    private fun convertBytes(bytes: ByteArray) = ByteBuffer.wrap(bytes)

    private fun serialize(map: Map<String, Any?>, schema: Schema): ByteArrayOutputStream {
        val out = ByteArrayOutputStream()
        val writer = GenericDatumWriter<Any?>(schema)
        val encoder = EncoderFactory.get().binaryEncoder(out, null)
        writer.write(map, encoder)
        // The binary encoder buffers its output, so without this flush the stream could lack
        // trailing bytes.
        encoder.flush()
        return out
    }

    override fun getFormattedRecord(
        outboundMetadata: OutboundMetadata,
        ignoreErrors: Set<Any>
    ): OutboundRecord<OutboundMetadata> {
        // The key is always encoded with keySchema and the value with the schema given at
        // construction.
        val formattedKey = getFormattedKey()
        val bs = serialize(value, valueSchema).toByteArray()
        return InbuiltBytesOutboundRecord(
            formattedKey, bs, "application/avro",
            outboundMetadata, ignoreErrors
        )
    }

    override fun getFormattedKey(): ByteArray? {
        return serialize(key, keySchema).toByteArray()
    }

}
