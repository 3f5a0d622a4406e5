/*
 * Converts plain Kotlin values (maps, lists, numbers, strings, byte arrays) into Avro-ready
 * objects for a given Schema, first checking that the value fits it and then building
 * GenericRecords, string-keyed maps, enum symbols and widened or narrowed numbers. convert is the
 * entry point: it calls schemaMatches, which walks the whole value against the schema recursively,
 * and then dispatches on schema type, recursing through mapToRecord, mapToMap and toArray for
 * nested values. Map keys must be strings or, when stringifyMapKeys is set, are checked and
 * rewritten through RecordParser before any field lookup. Turning a list into the final array form
 * is left to subclasses through convertArray.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.outbound.parser.RecordParser
import org.apache.avro.Schema
import org.apache.avro.Schema.Type.*
import org.apache.avro.generic.GenericData
import org.apache.avro.generic.GenericRecord
import org.apache.avro.generic.GenericRecordBuilder
import java.nio.ByteBuffer

@Suppress("UNCHECKED_CAST")
internal abstract class AbstractAvroConverter(private val stringifyMapKeys: Boolean) {
    /**
     * toArray calls this only after the list has matched the ARRAY schema; how the elements are
     * converted and which array type is returned is up to the subclass.
     */
    abstract fun convertArray(list: List<Any?>, schema: Schema): Any

    fun convert(value: Any?, schema: Schema): Any? {
        // Every conversion is gated by a full recursive match, so a mismatch anywhere inside a
        // nested value fails here before any output is built.
        if (!schemaMatches(value, schema)) throw Exception("value:$value does not conform to schema:$schema")
        return when (schema.type) {
            NULL -> null

            BOOLEAN -> when(value) {
                is Boolean -> value
                is Int -> value == 1
                else -> value as Long == 1L
            }

            STRING -> value as String

            ENUM -> GenericData.EnumSymbol(schema,value as String)

            INT -> when (value) {
                is Int -> value
                else -> {
                    // schemaMatches accepts any Long for INT, so the range is checked here: 42L
                    // becomes 42, while 3000000000L exceeds Int.MAX_VALUE (2147483647) and throws.
                    value as Long
                    if (value < Int.MIN_VALUE || value > Int.MAX_VALUE) {
                        throw Exception("long value $value out of" +
                                " integer range")
                    }
                    value.toInt()
                }
            }

            LONG -> when (value) {
                is Int -> value.toLong()
                else -> value as Long
            }

            FLOAT -> when (value) {
                is Float -> value
                else -> {
                    // Doubles are narrowed only within ±Float.MAX_VALUE: 1e39 throws, while 0.1
                    // becomes the nearest float.
                    value as Double
                    if (value < -Float.MAX_VALUE || value > Float.MAX_VALUE) {
                        throw Exception("double value $value out of" +
                                " float range")
                    }
                    value.toFloat()
                }
            }

            DOUBLE -> when (value) {
                is Float -> value.toDouble()
                else -> value as Double
            }

            // A ByteArray is wrapped without copying; a ByteBuffer, the only other type
            // schemaMatches accepts for BYTES, passes through as is.
            BYTES -> when (value) {
                is ByteArray -> ByteBuffer.wrap(value)
                else -> value
            }

            RECORD -> mapToRecord(value as Map<Any?, Any?>, schema)

            MAP -> mapToMap(value as Map<Any?, Any?>, schema)

            ARRAY -> toArray(value as List<Any?>, schema)

            // Convert with the first union branch that accepts the value.
            UNION -> {
                // Branches are tried in declared order: with [null, long] and the value 7, null
                // rejects it and long accepts it, giving 7L; the match at the top guarantees some
                // branch accepts.
                val matchingSchema = schema.types.first { schemaMatches(value, it) }
                convert(value, matchingSchema)
            }

            FIXED -> throw Exception("unsupported schema type FIXED")
        }
    }

    private fun mapToRecord(map: Map<Any?, Any?>, schema: Schema): GenericRecord {
        // Keys are validated and converted before the match, so field lookup below uses the final
        // string keys.
        assertValidMapKeys(map)
        val avroCompatibleMap = convertMapKeys(map)
        if (!schemaMatches(avroCompatibleMap, schema)) throw Exception("map does not conform to the schema")
        val builder = GenericRecordBuilder(schema)
        for ((key, value) in avroCompatibleMap) {
            // recordSchemaMatches already returned false for any key without a field, so the
            // lookup finds one here; schema fields absent from the map are not set by this loop.
            val field = schema.getField(key)!!
            builder[key] = convert(value, field.schema())
        }
        return builder.build()
    }

    /**
     * Unlike mapToRecord, every entry is converted against the single value type, and the result
     * is keyed by the converted strings.
     */
    internal fun mapToMap(map: Map<Any?, Any?>, schema: Schema): Map<String, Any?> {
        assertValidMapKeys(map)
        val avroCompatibleMap = convertMapKeys(map)
        if (!schemaMatches(avroCompatibleMap, schema)) throw Exception("map does not conform to the schema")
        val avroMap: MutableMap<String, Any?> = mutableMapOf()
        for ((key, value) in avroCompatibleMap) {
            avroMap[key] = convert(value, schema.valueType)
        }
        return avroMap
    }

    internal fun toArray(list: List<Any?>, schema: Schema): Any {
        if (!schemaMatches(list, schema)) throw Exception("list does not conform to the schema")
        return convertArray(list, schema)
    }

    /**
     * Checks type compatibility only, not numeric range: INT accepts any Long and FLOAT any
     * Double, leaving range errors to convert. ENUM requires the value to be one of the schema's
     * symbol strings. Invalid map keys throw here rather than returning false.
     */
    private fun schemaMatches(value: Any?, schema: Schema): Boolean {
        return when (schema.type) {
            NULL -> value == null

            BOOLEAN -> value is Boolean || value is Int && (value == 0 || value == 1) || value is Long && (value == 0L || value == 1L)

            STRING -> value is String

            ENUM -> value in schema.enumSymbols

            INT, LONG -> value is Int || value is Long

            FLOAT, DOUBLE -> value is Float || value is Double

            BYTES -> value is ByteArray || value is ByteBuffer

            RECORD -> value is Map<*, *> && recordSchemaMatches((value as Map<Any?, Any?>), schema)

            MAP -> value is Map<*, *> && mapSchemaMatches((value as Map<Any?, Any?>), schema)

            ARRAY -> value is List<*> && arraySchemaMatches(value as List<Any?>, schema)

            UNION -> schema.types.any { schemaMatches(value, it) }

            FIXED -> false
        }
    }

    /**
     * Only keys present in the map are checked, so schema fields missing from the map do not cause
     * a mismatch, while a key with no matching field does.
     */
    private fun recordSchemaMatches(map: Map<Any?, Any?>, recordSchema: Schema): Boolean {
        assertRecordSchema(recordSchema)
        assertValidMapKeys(map)
        val avroCompatibleMap = convertMapKeys(map)
        for ((key, value) in avroCompatibleMap) {
            val field = recordSchema.getField(key) ?: return false
            if (!schemaMatches(value, field.schema())) {
                return false
            }
        }
        return true
    }

    private fun mapSchemaMatches(map: Map<Any?, Any?>, mapSchema: Schema): Boolean {
        assertMapSchema(mapSchema)
        assertValidMapKeys(map)
        val avroCompatibleMap = convertMapKeys(map)
        for ((_, value) in avroCompatibleMap) {
            if (!schemaMatches(value, mapSchema.valueType)) {
                return false
            }
        }
        return true
    }

    private fun arraySchemaMatches(list: List<Any?>, arraySchema: Schema): Boolean {
        assertArraySchema(arraySchema)
        for (item in list) {
            if (!schemaMatches(item, arraySchema.elementType)) {
                return false
            }
        }
        return true
    }

    private fun assertArraySchema(schema: Schema) {
        if (schema.type != ARRAY) throw Exception("schema not map type, but is %s".format(schema.type))
    }

    /**
     * With stringifyMapKeys the allowed key types are decided by RecordParser; otherwise every key
     * must be a non-null String.
     */
    private fun assertValidMapKeys(map: Map<Any?, Any?>) {
        if (stringifyMapKeys) RecordParser.assertValidKeyTypes(map) else assertStringKeys(map)
    }

    /**
     * Without stringifyMapKeys the map is only cast, relying on assertValidMapKeys having run
     * first. With it, if two keys convert to the same string, mapKeys keeps the value of the later
     * entry.
     */
    private fun convertMapKeys(map: Map<Any?, Any?>): Map<String, Any?> {
        return if (stringifyMapKeys) map.mapKeys { RecordParser.convertToValidAvroKey(it.key) } else map as Map<String, Any?>
    }

    private fun assertStringKeys(map: Map<Any?, Any?>) {
        for (key in map.keys) {
            if (key == null) {
                throw Exception("key in map is null")
            } else if (key !is String) {
                throw Exception("key in map is not string type, but is ${key.javaClass}")
            }
        }
    }

    private fun assertRecordSchema(schema: Schema) {
        if (schema.type != RECORD) throw Exception("schema not record type, but is %s".format(schema.type))
    }

    private fun assertMapSchema(schema: Schema) {
        if (schema.type != MAP) throw Exception("schema not map type, but is %s".format(schema.type))
    }
}
