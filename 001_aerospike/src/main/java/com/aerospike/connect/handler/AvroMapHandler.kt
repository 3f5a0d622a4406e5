/*
 * Builds one record as Avro-compatible maps: a key map and a value map that holds the metadata
 * and, under "bins", the converted bin values. A caller calls recordStart, then putValue for each
 * bin, then recordEnd; a deletion uses recordDelete alone. The maps are fields that are only ever
 * added to, so later records overwrite entries with the same names.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.data.Value
import org.apache.avro.Schema
import java.nio.ByteBuffer

class AvroMapHandler(valueSchema: Schema, stringifyMapKeys: Boolean) : AbstractHandler() {
    private val valueMap: MutableMap<String, Any> = LinkedHashMap()
    private val binsMap: MutableMap<String, Any> = LinkedHashMap()
    private val keyMap: MutableMap<String, Any> = LinkedHashMap()

    private val binsSchema: Schema
    private val avroConverter = GenericAvroConverter(stringifyMapKeys)

    init {
        assertSchemaValid(valueSchema)
        // Only the first MAP member of the union is used, and its value type is the schema for
        // every bin.
        binsSchema = valueSchema.valueType.types.firstOrNull() { it.type == Schema.Type.MAP }
            ?: throw Exception("missing maps type for bins")
    }

    fun getKey(): Map<String, Any> {
        return keyMap
    }

    fun getValue(): Map<String, Any> {
        return valueMap
    }

    override fun putValue(name: String, value: kotlin.Any?) {
        val fieldSchema = binsSchema.valueType
        try {
            // Every bin is converted against the same schema, whatever its name; any conversion
            // failure is rethrown as ContentHandlerException.
            val mapValue = avroConverter.convert(value, fieldSchema)
            binsMap[name] = mapValue
        } catch (e: Exception) {
            throw ContentHandlerException(e)
        }
    }

    override fun recordStart(key: com.aerospike.connect.data.Key, meta: com.aerospike.connect.data.Metadata, nBins: Int) {
        putKeyMetadata(key, keyMap)
        // putWriteMetadata calls putKeyMetadata again, so the key fields appear in both keyMap and
        // valueMap.
        putWriteMetadata(key, meta, valueMap)
    }

    override fun recordEnd() {
        // binsMap is stored by reference, so a later putValue call also changes the stored bins.
        valueMap[binsKey] = binsMap
    }

    override fun recordDelete(key: com.aerospike.connect.data.Key, durableDelete: Boolean) {
        putKeyMetadata(key, keyMap)

        putKeyMetadata(key, valueMap)
        // Deletions get "msg" and "durable" but none of the gen, lut or exp entries.
        valueMap["msg"] = "delete"
        valueMap["durable"] = durableDelete
    }

    private fun putWriteMetadata(key: com.aerospike.connect.data.Key, meta: com.aerospike.connect.data.Metadata, map: MutableMap<String, Any>) {
        putKeyMetadata(key, map)
        map["msg"] = "write"
        meta.let {
            map["gen"] = it.generation
            map["lut"] = it.lastUpdateTime
            map["exp"] = it.expiryTime
        }
    }

    private fun putKeyMetadata(key: com.aerospike.connect.data.Key, map: MutableMap<String, Any>) {
        map["namespace"] = key.namespace

        // "set" and "userKey" are left out when null rather than being stored as null.
        key.set?.let { map["set"] = it }
        key.userKey?.let { map["userKey"] = when (it) {
            is Value.StringValue -> it.asString
            is Value.LongValue -> it.asInteger
            is Value.DoubleValue -> it.asDouble
            is Value.BlobValue -> convertBytes(it.asBlob)
            else -> throw Exception("invalid user key type: ${key.userKey.javaClass}")
        } }

        // ByteBuffer.wrap shares the digest array rather than copying it.
        map["digest"] = convertBytes(key.digest)
    }

    private fun convertBytes(bytes: ByteArray): ByteBuffer {
        return ByteBuffer.wrap(bytes)
    }

    companion object {
        private const val binsKey = "bins"

        /**
         * Throws on the first missing member: the schema must be a map whose values are a union
         * holding string, int, double, bytes, boolean and map types.
         */
        fun assertSchemaValid(schema: Schema) {
            if (schema.type != Schema.Type.MAP) {
                throw Exception("Schema has to be a map type, but is ${schema.type}")
            }
            if (schema.valueType.type != Schema.Type.UNION) {
                throw Exception("Schema values have to be a union of map " +
                    "types, but is ${schema.valueType}")
            }
            listOf(
                Schema.Type.STRING,
                Schema.Type.INT,
                Schema.Type.DOUBLE,
                Schema.Type.BYTES,
                Schema.Type.BOOLEAN).forEach { type ->
                    schema.valueType.types.firstOrNull { it.type == type } ?:
                    throw Exception("$type missing in map union type")
            }
            schema.valueType.types.firstOrNull { it.type == Schema.Type.MAP } ?: throw Exception("maps type missing for bins")
        }
    }
}
