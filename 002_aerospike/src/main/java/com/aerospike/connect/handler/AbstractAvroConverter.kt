/*
 * Converts plain Kotlin values such as maps, lists, numbers and strings into Avro-ready objects by
 * walking them against an Avro schema. convert first checks the value with schemaMatches, which
 * recurses through records, maps, arrays and unions. It then dispatches on the schema type,
 * narrowing or widening numbers and turning maps into GenericRecords or string-keyed maps. Map
 * keys pass through assertValidMapKeys before convertMapKeys, and the stringifyMapKeys flag fixed
 * at construction decides both steps. How arrays are represented is left to subclasses through
 * convertArray.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.outbound.parser.RecordParser
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.apache.avro.generic.GenericRecord
import org.apache.avro.generic.GenericRecordBuilder
import java.nio.ByteBuffer

abstract class AbstractAvroConverter(private val stringifyMapKeys: Boolean) {
    // schema is required so that nested maps and lists can be converted.
    // otherwise we cannot tell the difference between a nested map and a record, for example.
    fun convert(value: Any?, schema: Schema): Any? {
        // Validation covers the whole value before any conversion starts, so a nested mismatch
        // fails here with the top-level value and schema in the message.
        if (!schemaMatches(value, schema)) {
            throw Exception("value:$value does not conform to schema:$schema")
        }
        return when (schema.type) {
            Schema.Type.NULL -> null

            Schema.Type.BOOLEAN -> {
                // schemaMatches lets only 0 and 1 through as Int or Long, so anything here that is
                // neither Boolean nor Int is a Long; 1 maps to true and 0 to false.
                when (value) {
                    is Boolean -> value

                    // integer values 0 and 1 are accepted as booleans
                    is Int -> value == 1

                    else -> value as Long == 1L
                }
            }

            Schema.Type.STRING -> value as String

            Schema.Type.ENUM -> GenericData.EnumSymbol(schema, value as String)

            Schema.Type.INT -> {
                if (value is Int) {
                    value
                } else {
                    // Longs are narrowed, e.g. 42L becomes 42; the range check keeps toInt from
                    // silently wrapping a value such as 3000000000L.
                    val convertedInt = (value as Long).toInt()
                    if (isLongInIntRange(value)) {
                        convertedInt
                    } else {
                        throw Exception("long value $value out of integer range")
                    }
                }
            }

            Schema.Type.LONG -> {
                if (value is Int) value.toLong() else value as Long
            }

            Schema.Type.FLOAT -> {
                if (value is Float) {
                    value
                } else {
                    val d = value as Double
                    // Magnitudes above Float.MAX_VALUE, such as 1e39, would become infinity
                    // through toFloat; NaN fails both comparisons and is rejected as well.
                    if (isDoubleInFloatRange(d)) {
                        d.toFloat()
                    } else {
                        throw Exception("double value $value out of float range")
                    }
                }
            }

            Schema.Type.DOUBLE -> if (value is Float) value.toDouble() else value as Double

            Schema.Type.BYTES -> {
                if (value is ByteArray) {
                    ByteBuffer.wrap(value)
                } else {
                    value
                }
            }

            Schema.Type.RECORD -> mapToRecord(value as Map<Any?, Any?>, schema)

            Schema.Type.MAP -> mapToMap(value as Map<Any?, Any?>, schema)

            Schema.Type.ARRAY -> toArray(value as List<Any?>, schema)

            Schema.Type.UNION -> {
                // first always finds a branch because the check at the top already required one to
                // match; the earliest match in schema order wins, e.g. for [null, string] a null
                // takes the null branch and "a" the string branch.
                val matchingSchema = schema.types.first { schemaMatches(value, it) }
                convert(value, matchingSchema)
            }

            Schema.Type.FIXED -> throw Exception("unsupported schema type FIXED")
        }
    }

    /**
     * Receives the raw list after validation; converting each element and choosing the container
     * type are up to the implementation.
     */
    abstract fun convertArray(list: List<Any?>, schema: Schema): Any

    private fun isDoubleInFloatRange(d: Double) =
        d >= -Float.MAX_VALUE && d <= Float.MAX_VALUE
    private fun isLongInIntRange(l: Long) =
        l >= Int.MIN_VALUE && l <= Int.MAX_VALUE

    /**
     * Each key is checked, turned into a string and confirmed to name a field, so getField(key)!!
     * finds a field; fields absent from the map are left for GenericRecordBuilder to fill from
     * schema defaults at build time.
     */
    private fun mapToRecord(map: Map<Any?, Any?>, schema: Schema): GenericRecord {
        assertValidMapKeys(map)
        val avroCompatibleMap = convertMapKeys(map)
        if (!schemaMatches(avroCompatibleMap, schema)) {
            throw Exception("map does not conform to the schema")
        }

        @Suppress("UNCHECKED_CAST")
        val builder = GenericRecordBuilder(schema)

        avroCompatibleMap.forEach { (key, value) ->
            val field = schema.getField(key)!!
            builder.set(key, convert(value, field.schema()))
        }

        return builder.build()
    }

    /**
     * Every value is converted against the map's single value schema; when stringified keys
     * collide, mapKeys keeps the later entry, so the result can have fewer entries than the input.
     */
    internal fun mapToMap(map: Map<Any?, Any?>, schema: Schema): Map<String, Any?> {
        assertValidMapKeys(map)
        val avroCompatibleMap = convertMapKeys(map)
        if (!schemaMatches(avroCompatibleMap, schema)) {
            throw Exception("map does not conform to the schema")
        }

        @Suppress("UNCHECKED_CAST")
        val avroMap = mutableMapOf<String, Any?>()
        avroCompatibleMap.forEach { (key, value) ->
            avroMap[key] = convert(value, schema.valueType)
        }
        return avroMap
    }

    internal fun toArray(list: List<Any?>, schema: Schema): Any {
        if (schemaMatches(list, schema)) {
            return convertArray(list, schema)
        }
        throw Exception("list does not conform to the schema")
    }

    /**
     * Type check only, with no conversion; it accepts values that convert later widens or narrows,
     * e.g. Int 1 for BOOLEAN or an in-range Double for FLOAT, and FIXED never matches.
     */
    private fun schemaMatches(value: Any?, schema: Schema): Boolean =
        when (schema.type) {
            Schema.Type.NULL -> value == null

            // integers 0 and 1 are accepted as booleans
            Schema.Type.BOOLEAN ->
                value is Boolean ||
                (value is Int && (value == 0 || value == 1)) ||
                (value is Long && (value == 0L || value == 1L))

            Schema.Type.STRING -> value is String
            Schema.Type.ENUM -> schema.enumSymbols.contains(value)
            Schema.Type.INT -> value is Int || value is Long && isLongInIntRange(value)
            Schema.Type.LONG -> value is Long
            Schema.Type.FLOAT -> value is Float || value is Double && isDoubleInFloatRange(value)
            Schema.Type.DOUBLE -> value is Double
            Schema.Type.BYTES -> value is ByteArray || value is ByteBuffer
            Schema.Type.RECORD -> value is Map<*, *> && recordSchemaMatches(value as Map<Any?, Any?>, schema)
            Schema.Type.MAP -> value is Map<*, *> && mapSchemaMatches(value as Map<Any?, Any?>, schema)
            Schema.Type.ARRAY -> value is List<*> && arraySchemaMatches(value as List<Any?>, schema)

            Schema.Type.UNION -> {
                schema.types.any { schemaMatches(value, it) }
            }

            Schema.Type.FIXED -> false
        }

    /**
     * Only keys present in the map are checked, so an empty map matches any record schema and
     * missing fields go unnoticed here; an unknown key fails the match.
     */
    private fun recordSchemaMatches(map: Map<Any?, Any?>, recordSchema: Schema): Boolean {
        assertRecordSchema(recordSchema)
        assertValidMapKeys(map)
        val avroCompatibleMap = convertMapKeys(map)

        @Suppress("UNCHECKED_CAST")
        for ((key, value) in avroCompatibleMap) {
            val field = recordSchema.getField(key) ?: return false
            if (!schemaMatches(value, field.schema())) return false
        }
        return true
    }

    /**
     * Keys only have to pass assertValidMapKeys, which throws rather than returning false.
     */
    private fun mapSchemaMatches(map: Map<Any?, Any?>, mapSchema: Schema): Boolean {
        assertMapSchema(mapSchema)
        assertValidMapKeys(map)
        val avroCompatibleMap = convertMapKeys(map)

        @Suppress("UNCHECKED_CAST")
        for (value in avroCompatibleMap.values) {
            if (!schemaMatches(value, mapSchema.valueType)) return false
        }
        return true
    }

    private fun arraySchemaMatches(list: List<Any?>, arraySchema: Schema): Boolean {
        assertArraySchema(arraySchema)
        for (item in list) {
            if (!schemaMatches(item, arraySchema.elementType)) return false
        }
        return true
    }

    private fun assertRecordSchema(schema: Schema) {
        if (schema.type != Schema.Type.RECORD) {
            throw Exception("schema not record type, but is ${schema.type}")
        }
    }

    private fun assertMapSchema(schema: Schema) {
        if (schema.type != Schema.Type.MAP) {
            throw Exception("schema not map type, but is ${schema.type}")
        }
    }

    private fun assertArraySchema(schema: Schema) {
        if (schema.type != Schema.Type.ARRAY) {
            throw Exception("schema not map type, but is ${schema.type}")
        }
    }

    /**
     * With stringifyMapKeys, RecordParser checks the key types; otherwise every key must already
     * be a non-null String.
     */
    private fun assertValidMapKeys(map: Map<Any?, Any?>) {
        if (stringifyMapKeys) {
            RecordParser.assertValidKeyTypes(map)
        } else {
            assertStringKeys(map)
        }
    }

    /**
     * Must run after assertValidMapKeys: without stringifying, the unchecked cast relies on
     * assertStringKeys having rejected non-String keys.
     */
    private fun convertMapKeys(map: Map<Any?, Any?>): Map<String, Any?> {
        return if (stringifyMapKeys) {
            map.mapKeys { RecordParser.convertToValidAvroKey(it.key) }
        } else {
            @Suppress("UNCHECKED_CAST")
            map as Map<String, Any?>
        }
    }

    private fun assertStringKeys(map: Map<Any?, Any?>) {
        for (key in map.keys) {
            if (key == null) {
                throw Exception("key in map is null")
            }
            if (key !is String) {
                throw Exception("key in map is not string type, but is ${key::class.java}")
            }
        }
    }
}
