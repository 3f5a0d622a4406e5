/*
 * Builds two maps for one record against a validated Avro schema: a key map of namespace, set,
 * user key and digest, and a value map that also holds operation, generation, timestamps and the
 * nested bins. Bin values from the parent's putValue are converted against the value type of the
 * schema's map branch and gathered in binsMap. recordEnd then stores binsMap under binsKey. The
 * constructor throws unless the schema is a map of a union that holds all metadata scalar types
 * and a map type.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.aerospike.AerospikeOperation
import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.Value
import org.apache.avro.Schema
import java.nio.ByteBuffer

class AvroMapHandler(valueSchema: Schema, stringifyMapKeys: Boolean) : AbstractHandler() {
    private val valueMap = mutableMapOf<String, Any?>()
    private val binsMap = mutableMapOf<String, Any?>()
    private val keyMap = mutableMapOf<String, Any?>()
    private val binsSchema: Schema
    private val avroConverter: GenericAvroConverter

    init {
        avroConverter = GenericAvroConverter(stringifyMapKeys)
        assertSchemaValid(valueSchema)
        // The first map member of the union is used, and its value type drives every bin
        // conversion.
        binsSchema = valueSchema.valueType.types.firstOrNull { it.type == Schema.Type.MAP }
            ?: throw Exception("missing maps type for bins")
    }

    fun getKey(): Map<String, Any?> {
        return keyMap
    }

    fun getValue(): Map<String, Any?> {
        return valueMap
    }

    override fun putValue(name: String, value: Any?) {
        val fieldSchema = binsSchema.valueType

        try {
            val convertedValue = avroConverter.convert(value, fieldSchema)
            binsMap[name] = convertedValue
        } catch (e: Exception) {
            throw ContentHandlerException(e)
        }
    }

    override fun recordStart(metadata: Metadata) {
        putKeyMetadata(metadata.key, keyMap)
        putMetadata(metadata, valueMap)
    }

    override fun recordEnd() {
        // binsMap is stored by reference, so putValue calls made after recordEnd still show up in
        // valueMap.
        valueMap[binsKey] = binsMap
    }

    override fun recordDelete(metadata: Metadata) {
        putKeyMetadata(metadata.key, keyMap)
        putMetadata(metadata, valueMap)
    }

    private fun putMetadata(metadata: Metadata, map: MutableMap<String, Any?>) {
        // The value map repeats the key fields, so both maps carry namespace and digest.
        putKeyMetadata(metadata.key, map)
        // Only WRITE is labelled write; any other operation, for example DURABLE_DELETE, gives msg
        // delete.
        map["msg"] = if (metadata.operation == AerospikeOperation.WRITE) {
            "write"
        } else {
            "delete"
        }
        // Each optional field is added only when it is non-null, so the maps may lack gen, lut or
        // exp.
        metadata.generation?.let { map["gen"] = it }
        metadata.lastUpdateTimeMs?.let { map["lut"] = it }
        metadata.expiryTime?.let { map["exp"] = it }
        if (metadata.operation.isDelete) {
            // This writes to valueMap itself, not to the map parameter; durable is true only for
            // DURABLE_DELETE.
            valueMap["durable"] = metadata.operation == AerospikeOperation.DURABLE_DELETE
        }
    }

    private fun putKeyMetadata(
        key: Key,
        map: MutableMap<String, Any?>
    ) {
        map["namespace"] = key.namespace
        key.set?.let {
            map["set"] = key.set
        }
        key.userKey?.let {
            // Blob keys are wrapped as a ByteBuffer with no copy, and any other Value subtype
            // throws.
            val asJava = when (it) {
                is Value.StringValue -> it.asString
                is Value.LongValue -> it.asInteger
                is Value.DoubleValue -> it.asDouble
                is Value.BlobValue -> {
                    convertBytes(it.asBlob)
                }
                else -> throw Exception("invalid user key type: ${key.userKey!!::class.java}")
            }
            map["userKey"] = asJava
        }

        map["digest"] = convertBytes(key.digest)
    }

    private fun convertBytes(bytes: ByteArray): ByteBuffer {
        return ByteBuffer.wrap(bytes)
    }

    companion object {
        const val binsKey = "bins"
        internal val metadataTypes = setOf(
            Schema.Type.STRING, Schema.Type.BYTES, Schema.Type.LONG,
            Schema.Type.DOUBLE, Schema.Type.INT, Schema.Type.BOOLEAN
        )

        /**
         * For example, a map whose values are a union of string, bytes, long, double, int, boolean
         * and a map passes, but leaving out int throws "INT missing in map union type".
         */
        fun assertSchemaValid(schema: Schema) {
            if (schema.type != Schema.Type.MAP) {
                throw Exception("Schema has to be a map type, but is ${schema.type}")
            }
            if (schema.valueType.type != Schema.Type.UNION) {
                throw Exception(
                    "Schema values have to be a union of map " +
                        "types, but is ${schema.valueType}"
                )
            }
            for (type in metadataTypes) {
                if (schema.valueType.types.firstOrNull { it.type == type } == null) {
                    throw Exception("$type missing in map union type")
                }
            }
            if (schema.valueType.types.firstOrNull { it.type == Schema.Type.MAP } == null) {
                throw Exception("maps type missing for bins")
            }
        }
    }
}
