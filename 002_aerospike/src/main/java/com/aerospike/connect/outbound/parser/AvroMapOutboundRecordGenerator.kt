/*
 * Builds Avro-binary key and value bytes for one record from streamed callbacks. The expected
 * order is recordStart, then putValue once per bin, then recordEnd; a delete uses recordDelete
 * instead. getFormattedRecord then serializes the accumulated maps. keyMap fills the fixed
 * keySchema, and valueMap fills the caller-supplied map-of-union schema, which the constructor
 * validates first. Bins are converted into binsMap and reach valueMap only when recordEnd runs.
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
import org.apache.avro.Schema
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.io.EncoderFactory

class AvroMapOutboundRecordGenerator(
    private val valueSchema: Schema,
    stringifyMapKeys: Boolean
) : AbstractHandler(), StreamingOutboundRecordGenerator {

    private val valueMap: MutableMap<String, Any?>
    val key: Map<String, Any?>
        get() = keyMap

    private val binsMap: MutableMap<String, Any?>
    private val keyMap: MutableMap<String, Any?>

    private val avroConverter: GenericAvroConverter

    private val binsSchema: Schema

    init {
        if (valueSchema.type != Schema.Type.MAP)
            throw Exception("schema type should be map, but is ${valueSchema.type}")

        assertSchemaValid(valueSchema)

        valueMap = mutableMapOf()
        keyMap = mutableMapOf()
        binsMap = mutableMapOf()

        avroConverter = GenericAvroConverter(stringifyMapKeys)

        // Bin values are converted against the value type of the first MAP member of the union, so
        // bins share one schema whatever their names.
        binsSchema = valueSchema.valueType.types
            .firstOrNull { it.type == Schema.Type.MAP } ?: throw Exception("missing maps type for bins")
    }

    val value: Map<String, Any?>
        get() = valueMap

    override fun putValue(name: String, value: Any?) {
        val fieldSchema = binsSchema.valueType

        try {
            val mapValue = avroConverter.convert(value, fieldSchema)
            binsMap[name] = mapValue
        } catch (e: Exception) {
            // Any conversion failure, whatever its type, reaches callers as a
            // ContentHandlerException.
            throw ContentHandlerException(e)
        }
    }

    override fun recordStart(xdrRecordMetadata: XdrRecordMetadata) {
        // Key fields land in keyMap here, and also in valueMap through putMetadata, so the value
        // repeats the key.
        putKeyMetadata(xdrRecordMetadata.key, keyMap)

        putMetadata(xdrRecordMetadata, valueMap)
    }

    override fun recordEnd() {
        // Only this step attaches the bins, so a delete sequence produces a value without a "bins"
        // entry.
        valueMap[binsKey] = binsMap
    }

    override fun recordDelete(xdrRecordMetadata: XdrRecordMetadata) {
        putKeyMetadata(xdrRecordMetadata.key, keyMap)

        putMetadata(xdrRecordMetadata, valueMap)
    }

    private fun putMetadata(
        metadata: XdrRecordMetadata,
        map: MutableMap<String, Any?>
    ) {
        putKeyMetadata(metadata.key, map)
        // Any operation other than WRITE is labelled "delete".
        map["msg"] = if (metadata.operation == AerospikeOperation.WRITE) "write" else "delete"

        // Absent metadata is left out rather than stored as null, so the union never needs a null
        // member for these fields.
        if (metadata.generation != null) map["gen"] = metadata.generation
        if (metadata.lastUpdateTimeMs != null) map["lut"] = metadata.lastUpdateTimeMs
        if (metadata.expiryTime != null) map["exp"] = metadata.expiryTime

        // The "durable" flag appears only for deletes: it is true for DURABLE_DELETE and false for
        // any other delete.
        if (metadata.operation.isDelete()) {
            valueMap["durable"] = metadata.operation == AerospikeOperation.DURABLE_DELETE
        }
    }

    private fun putKeyMetadata(
        key: Key,
        map: MutableMap<String, Any?>
    ) {
        map["namespace"] = key.namespace
        if (key.set != null) map["set"] = key.set

        if (key.userKey != null) {
            val userKey = key.userKey
            // Each user key kind maps onto a type in keySchema's union: string, integer, double,
            // or a ByteBuffer for blobs, which the Avro generic writer expects for BYTES. Any
            // other Value kind is rejected.
            val convertedKey = when (userKey) {
                is Value.StringValue -> key.userKey.asString
                is Value.LongValue -> key.userKey.asInteger
                is Value.DoubleValue -> key.userKey.asDouble
                is Value.BlobValue -> convertBytes(key.userKey.asBlob)
                else -> throw Exception("invalid user key type: ${userKey::class.java}")
            }
            map["userKey"] = convertedKey
        }
        // The digest is written for every key, even when the user key is absent.
        map["digest"] = convertBytes(key.digest)
    }

    private fun convertBytes(bytes: ByteArray): ByteBuffer {
        // no need for copy as we are directly serializing it out to avro
        return ByteBuffer.wrap(bytes)
    }

    /**
     * A fresh writer and encoder are built on each call. The flush is required because the binary
     * encoder buffers, and without it the returned stream could be short.
     */
    private fun serialize(map: Map<String, Any?>, schema: Schema): ByteArrayOutputStream {
        val out = ByteArrayOutputStream()
        val writer = GenericDatumWriter<Any>(schema)
        val encoder = EncoderFactory.get().binaryEncoder(out, null)
        writer.write(map, encoder)
        encoder.flush()
        return out
    }

    /**
     * The key always uses the fixed keySchema, while the value uses the schema given to the
     * constructor.
     */
    override fun getFormattedRecord(outboundMetadata: OutboundMetadata): OutboundRecord<OutboundMetadata> {
        val key = getFormattedKey()
        val value = serialize(this.value, valueSchema).toByteArray()
        return InbuiltBytesOutboundRecord(key, value, "application/avro", outboundMetadata)
    }

    override fun getFormattedKey(): ByteArray? {
        return serialize(key, keySchema).toByteArray()
    }

    companion object {
        /**
         * Types every value union must offer so that metadata entries (strings, digest bytes,
         * numbers, booleans) can be written.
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

        // A user key may be a long, double, bytes or string.
        val keySchema: Schema = Schema.createMap(
            Schema.createUnion(
                listOf(
                    Schema.create(Schema.Type.LONG),
                    Schema.create(Schema.Type.DOUBLE),
                    Schema.create(Schema.Type.BYTES),
                    Schema.create(Schema.Type.STRING)
                )
            )
        )

        /**
         * Example: a map of union [string, bytes, long, double, int, boolean, map] passes; the
         * same union without boolean fails with "BOOLEAN missing in map union type".
         */
        fun assertSchemaValid(schema: Schema) {
            if (schema.type != Schema.Type.MAP) {
                throw Exception("Schema has to be a map type, but is " + schema.type)
            }

            if (schema.valueType.type != Schema.Type.UNION) {
                throw Exception("Schema values have to be a union of map types, but is ${schema.valueType}")
            }

            metadataTypes.forEach {
                schema.valueType.types.firstOrNull { unionMember ->
                    unionMember.type == it
                } ?: throw Exception("$it missing in map union type")
            }

            schema.valueType.types
                .firstOrNull { it.type == Schema.Type.MAP } ?: throw Exception("maps type missing for bins")
        }
    }
}
