/*
 * Turns one streamed XDR record into Avro-encoded key and value bytes. recordStart or recordDelete
 * fills the key map and value map with metadata, putValue converts each bin into binsMap, and
 * recordEnd attaches binsMap under "bins". getFormattedRecord then serializes the value map with
 * the caller's map schema and the key map with a fixed key schema. The three maps are instance
 * state that the shown code fills but never clears.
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
import com.aerospike.connect.logging.KotlinLogging
import org.apache.avro.Schema
import org.apache.avro.Schema.Type
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.io.DatumWriter
import org.apache.avro.io.EncoderFactory

class AvroMapOutboundRecordGenerator(
    private val valueSchema: Schema,
    stringifyMapKeys: Boolean,
) : AbstractHandler(), StreamingOutboundRecordGenerator {
    /**
     * Holds the metadata plus, after recordEnd, the bins. It is serialized with valueSchema.
     */
    private val valueMap = mutableMapOf<String, Any?>()
    val value get() = valueMap
    /**
     * Bins gathered here reach valueMap only through recordEnd.
     */
    private val binsMap = mutableMapOf<String, Any?>()

    private val keyMap = mutableMapOf<String, Any?>()
    val key get() = keyMap

    // Assigned in init, after the schema has been validated.
    private val binsSchema: Schema?
    private val avroConverter = GenericAvroConverter(stringifyMapKeys)

    override fun putValue(name: String, value: Any?) {
        if(binsSchema == null) throw ContentHandlerException("cannot put bin into Avro map, " +
                "Avro map schema $valueSchema missing \"maps\" type for bins")
        // Every bin is converted against this single value schema of the bins map. Conversion
        // failures are rethrown wrapped as ContentHandlerException.
        val fieldSchema = binsSchema.valueType
        try {
            val mapValue = avroConverter.convert(value, fieldSchema)
            binsMap[name] = mapValue
        } catch (e: Exception) {
            throw ContentHandlerException(e)
        }
    }

    override fun recordStart(xdrRecordMetadata: XdrRecordMetadata) {
        // putMetadata also writes the key fields, so namespace, set, userKey and digest appear in
        // both the key map and the value map.
        putKeyMetadata(xdrRecordMetadata.key, keyMap)
        putMetadata(xdrRecordMetadata, valueMap)
    }

    override fun recordEnd() {
        // With no bins schema, nothing is attached, which fits a metadata-only record because
        // putValue would already have thrown.
        if(binsSchema != null) {
            valueMap[binsKey] = binsMap
        }
    }

    override fun recordDelete(xdrRecordMetadata: XdrRecordMetadata) {
        putKeyMetadata(xdrRecordMetadata.key, keyMap)
        putMetadata(xdrRecordMetadata, valueMap)
    }

    private fun putMetadata(metadata: XdrRecordMetadata, map: MutableMap<String, Any?>) {
        putKeyMetadata(metadata.key, map)
        // Any operation other than WRITE, including a durable delete, is labelled "delete".
        map["msg"] = if(metadata.operation == AerospikeOperation.WRITE) "write" else "delete"
        // Null metadata is left out of the map rather than stored as null.
        metadata.generation?.also { map["gen"] = it }
        metadata.lastUpdateTimeMs?.also { map["lut"] = it }
        metadata.expiryTime?.also { map["exp"] = it }
        if(metadata.operation.isDelete) {
            // This is true only for DURABLE_DELETE, and writes get no "durable" entry.
            valueMap["durable"] = (metadata.operation == AerospikeOperation.DURABLE_DELETE)
        }
    }

    private fun putKeyMetadata(key: Key, map: MutableMap<String, Any?>) {
        map["namespace"] = key.namespace
        key.set?.also { map["set"] = it }
        if(key.userKey != null) {
            // Any user key type other than these four throws.
            val avroUserKey = when(val userKey = key.userKey) {
                is Value.StringValue -> userKey.asString
                is Value.LongValue -> userKey.asInteger
                is Value.DoubleValue -> userKey.asDouble
                is Value.BlobValue -> convertBytes(userKey.asBlob)
                else -> throw Exception("invalid user key type: ${key.userKey.javaClass}")
            }
            map["userKey"] = avroUserKey
        }
        map["digest"] = convertBytes(key.digest)
    }

    /**
     * ByteBuffer.wrap shares the array instead of copying it.
     */
    private fun convertBytes(bytes: ByteArray): ByteBuffer {
        return ByteBuffer.wrap(bytes)
    }

    private fun serialize(map: Map<String, Any?>, schema: Schema): ByteArrayOutputStream {
        val out = ByteArrayOutputStream()
        val writer: DatumWriter<Any?> = GenericDatumWriter(schema)
        val encoder = EncoderFactory.get().binaryEncoder(out, null)
        writer.write(map, encoder)
        // The binary encoder buffers its output, so without this flush the returned stream could
        // be short or empty.
        encoder.flush()
        return out
    }

    override fun getFormattedRecord(outboundMetadata: OutboundMetadata,
                                    ignoreErrors: Set<Any>): OutboundRecord<OutboundMetadata> {
        return InbuiltBytesOutboundRecord(getFormattedKey(),
            serialize(value, valueSchema).toByteArray(),
            "application/avro",
            outboundMetadata,
            ignoreErrors)
    }

    override fun getFormattedKey(): ByteArray? {
        // This always returns bytes despite the nullable return type.
        return serialize(key, keySchema).toByteArray()
    }

    init {
        if(valueSchema.type != Type.MAP) {
            throw Exception("schema type should be map, but is ${valueSchema.type}")
        }
        assertSchemaValid(valueSchema)
        // The first MAP member of the union becomes the bins schema. It stays null when there is
        // none, which is the metadata-only case.
        binsSchema = valueSchema.valueType.types.firstOrNull { it.type == Type.MAP }
    }

    companion object {
        private val log = KotlinLogging.logger {}
        /**
         * Each of these must be in the value union because the metadata values are of these kinds,
         * for example "durable" is a boolean, "digest" is bytes and "namespace" is a string.
         */
        internal val metadataTypes = setOf(Type.STRING, Type.BYTES, Type.LONG, Type.DOUBLE, Type.INT, Type.BOOLEAN)

        fun assertSchemaValid(schema: Schema) {
            if(schema.type != Type.MAP) {
                throw Exception("Schema has to be a map type, but is ${schema.type}")
            }
            if(schema.valueType.type != Type.UNION) {
                throw Exception("Schema values have to be a union of map types, but is ${schema.valueType}")
            }
            // For example, a union lacking boolean fails with "BOOLEAN missing in map union type".
            metadataTypes.forEach { type ->
                schema.valueType.types.firstOrNull { maybeMeta -> maybeMeta.type == type }
                    ?: throw Exception("$type missing in map union type")
            }
            if(schema.valueType.types.firstOrNull { maybeBins -> maybeBins.type == Type.MAP } == null) {
                log.warn { "maps type missing for bins in schema $schema. This schema is valid when XDR " +
                    "is configured to ship only metadata and no bins." }
            }
        }

        /**
         * This covers the key fields: namespace and set as strings, digest as bytes, and userKey
         * as string, long, double or bytes.
         */
        val keySchema: Schema = Schema.createMap(Schema.createUnion(listOf(
            Schema.create(Type.LONG),
            Schema.create(Type.DOUBLE),
            Schema.create(Type.BYTES),
            Schema.create(Type.STRING)
        )))
        const val binsKey = "bins"
    }
}
