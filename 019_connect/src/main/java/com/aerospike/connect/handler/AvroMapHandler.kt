/*
 * Turns one record's handler callbacks into two Avro-ready maps: a key map of namespace, set, user
 * key and digest, and a value map holding those fields plus write or delete metadata. For writes,
 * each bin is converted against the schema's bins map type and gathered in binsMap, which
 * recordEnd attaches to the value map.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.Value
import org.apache.avro.Schema
import org.apache.avro.Schema.Type.BOOLEAN
import org.apache.avro.Schema.Type.BYTES
import org.apache.avro.Schema.Type.DOUBLE
import org.apache.avro.Schema.Type.INT
import org.apache.avro.Schema.Type.MAP
import org.apache.avro.Schema.Type.STRING
import org.apache.avro.Schema.Type.UNION
import java.nio.ByteBuffer

/**
 * Handler that parses the record into a Avro map with fixed schema.
 */
class AvroMapHandler(valueSchema: Schema, stringifyMapKeys: Boolean) : AbstractHandler() {
    private val valueMap: MutableMap<String, Any?> = LinkedHashMap()
    private val binsMap: MutableMap<String, Any?> = LinkedHashMap()
    private val keyMap: MutableMap<String, Any?> = LinkedHashMap()

    val key: Map<String, Any?>
        get() = keyMap

    val value: Map<String, Any?>
        get() = valueMap

    private val binsSchema: Schema
    private val avroConverter = GenericAvroConverter(stringifyMapKeys)

    init {
        assertSchemaValid(valueSchema)
        // Takes the first MAP branch of the value union as the schema for the nested bins map.
        binsSchema = valueSchema.valueType.types.firstOrNull { it.type == MAP }
            ?: throw Exception("missing maps type for bins")
    }

    override fun putValue(name: String, value: Any?) {
        // Every bin converts against this same value type, whatever its name.
        val fieldSchema = binsSchema.valueType

        try {
            val mapValue = avroConverter.convert(value, fieldSchema)

            binsMap[name] = mapValue
        } catch (e: Exception) {
            // Any conversion failure surfaces as ContentHandlerException, wrapping the cause.
            throw ContentHandlerException(e)
        }
    }

    override fun recordStart(key: Key, meta: Metadata, nBins: Int) {
        putKeyMetadata(key, this.keyMap)
        putWriteMetadata(key, meta, this.valueMap)
    }

    override fun recordEnd() {
        this.valueMap[binsKey] = binsMap
    }

    override fun recordDelete(key: Key, durableDelete: Boolean) {
        putKeyMetadata(key, this.keyMap)
        // Deletes carry the key fields in both maps but no generation, update time or expiry.
        putKeyMetadata(key, this.valueMap)

        this.valueMap["msg"] = "delete"
        this.valueMap["durable"] = durableDelete
    }

    private fun putWriteMetadata(key: Key, meta: Metadata, map: MutableMap<String, Any?>) {
        putKeyMetadata(key, map)
        map["msg"] = "write"
        map["gen"] = meta.generation
        map["lut"] = meta.lastUpdateTime
        map["exp"] = meta.expiryTime
    }

    private fun putKeyMetadata(key: Key, map: MutableMap<String, Any?>) {
        map["namespace"] = key.namespace

        // A null set or user key leaves that entry out rather than storing null.
        if (key.set != null) {
            map["set"] = key.set
        }

        if (key.userKey != null) {
            val userKey = key.userKey

            // Strings, longs and doubles go in through their accessors and blobs as ByteBuffers;
            // any other Value subtype throws.
            val objectValue = when(userKey) {
                is Value.StringValue -> userKey.asString
                is Value.LongValue -> userKey.asInteger
                is Value.DoubleValue -> userKey.asDouble
                is Value.BlobValue -> convertBytes(userKey.asBlob)
                else -> throw Exception("invalid user key type: ${key.userKey.javaClass}")
            }

            map["userKey"] =  objectValue
        }

        map["digest"] = convertBytes(key.digest)
    }

    private fun convertBytes(bytes: ByteArray): ByteBuffer {
        // wrap shares the array without copying, so the map sees later changes to the digest or
        // blob bytes.
        return ByteBuffer.wrap(bytes)
    }

    companion object {
        private const val binsKey = "bins"

        /**
         * Requires a map schema whose values form a union with at least string, int, double,
         * bytes, boolean and map branches; extra branches pass.
         */
        fun assertSchemaValid(schema: Schema) {
            if (schema.type != MAP) {
                throw Exception("Schema has to be a map type, but is ${schema.type}")
            }
            if (schema.valueType.type != UNION) {
                throw Exception("Schema values have to be a union of map types, but is ${schema.valueType}")
            }
            for (type in listOf(STRING, INT, DOUBLE, BYTES, BOOLEAN)) {
                if (schema.valueType.types.none { it.type == type }) {
                    throw Exception("$type missing in map union type")
                }
            }
            if (schema.valueType.types.none { it.type == MAP }) {
                throw Exception("maps type missing for bins")
            }
        }
    }
}
