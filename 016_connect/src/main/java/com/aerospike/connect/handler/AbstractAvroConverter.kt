/*
 * Converts loosely typed values (maps, lists, numbers, strings, byte arrays) into Avro generic
 * values shaped by an Avro Schema. convert first checks the whole value recursively with
 * schemaMatches, then dispatches on the schema type: it narrows or widens numbers, wraps byte
 * arrays, builds GenericRecords from maps and hands arrays to the subclass through convertArray.
 * The stringifyMapKeys flag controls map keys everywhere they are seen. When it is set, keys are
 * validated and rewritten through RecordParser. When it is clear, every key must be a non-null
 * String. A value that does not conform raises a plain Exception.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.outbound.parser.RecordParser
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.apache.avro.generic.GenericRecord
import org.apache.avro.generic.GenericRecordBuilder
import java.nio.ByteBuffer

abstract class AbstractAvroConverter(
    private val stringifyMapKeys: Boolean
) {
    /**
     * Called only from toArray, after the list has passed the array-schema check; the subclass
     * decides what array representation to return.
     */
    abstract fun convertArray(list: List<Any?>, schema: Schema): Any

    /**
     * Nested values are checked again at each level of recursion, because mapToRecord, mapToMap
     * and toArray each call schemaMatches before converting.
     */
    fun convert(value: Any?, schema: Schema): Any? {
        if (!schemaMatches(value, schema)) {
            throw Exception("value:$value does not conform to schema:$schema")
        }
        return when (schema.type) {
            Schema.Type.NULL -> null
            // schemaMatches admits only 0 or 1 as Int or Long, so comparing with 1 maps 1 to true
            // and 0 to false.
            Schema.Type.BOOLEAN -> when (value) {
                is Boolean -> value
                is Int -> value == 1
                else -> (value as Long) == 1L
            }
            Schema.Type.STRING -> value as String
            Schema.Type.ENUM -> GenericData.EnumSymbol(schema, value as String)
            Schema.Type.INT -> when (value) {
                is Int -> value
                else -> {
                    // A Long is accepted here because INT and LONG share intLongMatches. For
                    // example, 3000000000L exceeds Int.MAX_VALUE (2147483647) and throws instead
                    // of wrapping.
                    val originalValue = value as Long
                    if (originalValue !in Int.MIN_VALUE..Int.MAX_VALUE) {
                        throw Exception("long value $originalValue out of integer range")
                    }
                    originalValue.toInt()
                }
            }
            Schema.Type.LONG -> when (value) {
                is Int -> value.toLong()
                else -> value as Long
            }
            Schema.Type.FLOAT -> when (value) {
                is Float -> value
                else -> {
                    val originalValue = value as Double
                    // Only the magnitude is checked. For example, 1e39 is above Float.MAX_VALUE
                    // (about 3.4e38) and throws, while smaller doubles may lose precision in
                    // toFloat.
                    if (originalValue !in -Float.MAX_VALUE..Float.MAX_VALUE) {
                        throw Exception("double value $originalValue out of float range")
                    }
                    originalValue.toFloat()
                }
            }
            Schema.Type.DOUBLE -> when (value) {
                is Float -> value.toDouble()
                else -> value as Double
            }
            // A ByteBuffer passes through unchanged, and ByteBuffer.wrap shares the array's
            // storage rather than copying it.
            Schema.Type.BYTES -> when (value) {
                is ByteArray -> ByteBuffer.wrap(value)
                else -> value
            }
            Schema.Type.RECORD -> mapToRecord(value as Map<*, *>, schema)
            @Suppress("UNCHECKED_CAST")
            Schema.Type.MAP -> mapToMap(value as Map<Any?, Any?>, schema)
            @Suppress("UNCHECKED_CAST")
            Schema.Type.ARRAY -> toArray(value as List<Any?>, schema)
            Schema.Type.UNION -> {
                // The first member schema in declared order wins. For a union of int and long, a
                // Long 5 matches INT first and becomes Int 5. first cannot fail here, because the
                // check in convert already required some member to match.
                val matchingSchema = schema.types.first { schemaMatches(value, it) }
                convert(value, matchingSchema)
            }
            Schema.Type.FIXED -> throw Exception("unsupported schema type FIXED")
        }
    }

    /**
     * Fields missing from the map are never set here, so GenericRecordBuilder must supply them
     * from schema defaults when build is called.
     */
    private fun mapToRecord(map: Map<*, *>, schema: Schema): GenericRecord {
        assertValidMapKeys(map)
        val avroCompatibleMap = convertMapKeys(map)
        if (!schemaMatches(avroCompatibleMap, schema)) {
            throw Exception("map does not conform to the schema")
        }
        val recordBuilder = GenericRecordBuilder(schema)
        for ((k, v) in avroCompatibleMap) {
            val key = k as String
            // The non-null assertion holds because recordSchemaMatches returns false for any key
            // that is not a field of the schema.
            val field = schema.getField(key)!!
            val fieldSchema = field.schema()
            recordBuilder.set(key, convert(v, fieldSchema))
        }
        return recordBuilder.build()
    }


    /**
     * Converts each map value according to the schema's value type.
     * Values may be of different types.
     */
    internal fun mapToMap(map: Map<Any?, Any?>, schema: Schema): Map<String, Any?> {
        assertValidMapKeys(map)
        val avroCompatibleMap = convertMapKeys(map)
        if (!schemaMatches(avroCompatibleMap, schema)) {
            throw Exception("map does not conform to the schema")
        }
        // Keys are Strings by this point: convertMapKeys either rewrote them or assertValidMapKeys
        // rejected anything else.
        val avroMap = mutableMapOf<String, Any?>()

        for ((k, v) in avroCompatibleMap) {
            val key = k as String
            avroMap[key] = convert(v, schema.valueType)
        }
        return avroMap
    }

    /**
     * An empty list always conforms, so convertArray must handle zero elements.
     */
    internal fun toArray(list: List<Any?>, schema: Schema): Any {
        if (!schemaMatches(list, schema)) {
            throw Exception("list does not conform to the schema")
        }
        return convertArray(list, schema)
    }

    /**
     * Recursively checks if value conforms to schema.
     */
    private fun schemaMatches(value: Any?, schema: Schema): Boolean {
        // FIXED never matches, so convert rejects such a schema at its initial check.
        fun fixedNotSupported(): Boolean {
            return false
        }

        fun nullMatches(): Boolean {
            return value == null
        }

        fun booleanMatches(): Boolean {
            // Numeric booleans are limited to 0 and 1; for example, Int 2 fails to match BOOLEAN.
            return value is Boolean || (value is Int && (value == 0 || value == 1)) ||
                    (value is Long && (value == 0L || value == 1L))
        }

        fun stringMatches(): Boolean {
            return value is String
        }

        fun enumMatches(): Boolean {
            // Matches only by equality with a symbol, so a value that is not a String never
            // matches.
            return value in schema.enumSymbols
        }

        fun intLongMatches(): Boolean {
            // No range check happens here; convert applies the Int range later.
            return value is Int || value is Long
        }

        fun floatDoubleMatches(): Boolean {
            return value is Float || value is Double
        }

        fun bytesMatches(): Boolean {
            return value is ByteArray || value is ByteBuffer
        }

        fun recordMatches(): Boolean {
            return value is Map<*, *> && recordSchemaMatches(value, schema)
        }

        fun mapMatches(): Boolean {
            return value is Map<*, *> && mapSchemaMatches(value, schema)
        }

        fun arrayMatches(): Boolean {
            return value is List<*> && arraySchemaMatches(value, schema)
        }

        fun unionMatches(): Boolean {
            // Evaluates members until one matches; an empty union matches nothing.
            return schema.types.any { schemaMatches(value, it) }
        }

        return when (schema.type) {
            Schema.Type.NULL -> nullMatches()
            Schema.Type.BOOLEAN -> booleanMatches()
            Schema.Type.STRING -> stringMatches()
            Schema.Type.ENUM -> enumMatches()
            Schema.Type.INT -> intLongMatches()
            Schema.Type.LONG -> intLongMatches()
            Schema.Type.FLOAT -> floatDoubleMatches()
            Schema.Type.DOUBLE -> floatDoubleMatches()
            Schema.Type.BYTES -> bytesMatches()
            Schema.Type.FIXED -> fixedNotSupported()
            Schema.Type.RECORD -> recordMatches()
            Schema.Type.MAP -> mapMatches()
            Schema.Type.ARRAY -> arrayMatches()
            Schema.Type.UNION -> unionMatches()
        }
    }

    /**
     * Only checks keys that are present: an extra key fails the match, but a missing field does
     * not.
     */
    private fun recordSchemaMatches(map: Map<*, *>, recordSchema: Schema): Boolean {
        assertRecordSchema(recordSchema)
        assertValidMapKeys(map)
        val avroCompatibleMap = convertMapKeys(map)
        for ((k, v) in avroCompatibleMap) {
            val key = k as String
            val field = recordSchema.getField(key) ?: return false
            val schema = field.schema()
            if (!schemaMatches(v, schema)) return false
        }
        return true
    }

    private fun mapSchemaMatches(map: Map<*, *>, mapSchema: Schema): Boolean {
        assertMapSchema(mapSchema)
        assertValidMapKeys(map)
        val avroCompatibleMap = convertMapKeys(map)
        for ((_, v) in avroCompatibleMap) {
            if (!schemaMatches(v, mapSchema.valueType)) return false
        }

        return true
    }

    /**
     * Each element is checked against elementType, stopping at the first mismatch.
     */
    private fun arraySchemaMatches(list: List<*>, arraySchema: Schema): Boolean {
        assertArraySchema(arraySchema)
        for (e in list) {
            if (!schemaMatches(e, arraySchema.elementType)) {
                return false
            }
        }
        return true
    }

    private fun assertArraySchema(schema: Schema) {
        if (schema.type != Schema.Type.ARRAY) {
            throw Exception("schema not map type, but is ${schema.type}")
        }
    }

    /**
     * With stringifyMapKeys set, key validity is left to RecordParser; otherwise null or
     * non-String keys throw.
     */
    private fun assertValidMapKeys(map: Map<*, *>) {
        if (stringifyMapKeys) {
            RecordParser.assertValidKeyTypes(map)
        } else {
            assertStringKeys(map)
        }
    }

    /**
     * Returns the map as is when stringifyMapKeys is false, otherwise converts every key to a valid avro key.
     * Avro generic Map doesn't permit non-string keys.
     */
    private fun convertMapKeys(map: Map<*, *>): Map<String, Any?> {
        // If two keys convert to the same Avro key, the later entry in iteration order overwrites
        // the earlier one.
        if (stringifyMapKeys) {
            val result = mutableMapOf<String, Any?>()
            map.forEach {
                result[RecordParser.convertToValidAvroKey(it.key)] = it.value
            }
            return result
        } else {
            // The unchecked cast relies on assertValidMapKeys having already run, which every
            // caller does first.
            @Suppress("UNCHECKED_CAST")
            map as Map<String, Any?>
            return map
        }
    }

    private fun assertStringKeys(map: Map<*, *>) {
        for (key in map.keys) {
            // Null is tested first, so the second check can read key.javaClass without a null
            // value.
            if (key == null) throw Exception("key in map is null")
            if (key !is String) throw Exception("key in map is not string type, but is ${key.javaClass}")
        }
    }

    private fun assertRecordSchema(schema: Schema) {
        // Called from recordSchemaMatches, so reaching it with another schema type throws rather
        // than returning false.
        if (schema.type != Schema.Type.RECORD) {
            throw Exception("schema not record type, but is ${schema.type}")
        }
    }

    private fun assertMapSchema(schema: Schema) {
        // Called from mapSchemaMatches, so a non-MAP schema here throws rather than returning
        // false.
        if (schema.type != Schema.Type.MAP) {
            throw Exception("schema not map type, but is ${schema.type}")
        }
    }
}
