/*
 * Validates loosely typed values (maps, lists, numbers, strings, byte arrays) against an Avro
 * Schema and converts them into the objects Avro's generic API expects. convert is the entry
 * point: it first runs schemaMatches over the whole value, then dispatches on schema.type and
 * recurses through mapToRecord, mapToMap and toArray. Each of those validates its own subtree
 * again before converting its children through convert. Map keys always pass through
 * assertValidMapKeys and then convertMapKeys, in that order, and the stringifyMapKeys flag drives
 * both steps, while the array representation is left to subclasses via convertArray.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.outbound.parser.RecordParser
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.apache.avro.generic.GenericRecord
import org.apache.avro.generic.GenericRecordBuilder
import java.math.BigDecimal
import java.math.BigInteger
import java.nio.ByteBuffer

/**
 * stringifyMapKeys selects how map keys are handled. When true, key checks and key conversion are
 * delegated to RecordParser. When false, every key must already be a non-null String.
 */
abstract class AbstractAvroConverter(private val stringifyMapKeys: Boolean) {
    /**
     * Called by toArray only after the list has matched the ARRAY schema. It receives the raw,
     * unconverted list together with the array schema, so converting the elements and choosing the
     * returned collection type are both up to the implementation.
     */
    abstract fun convertArray(list: List<Any?>, schema: Schema): Any

    /**
     * Returns null only for a NULL schema, and any mismatch throws with the reason from
     * schemaMatches. Because the nested helpers validate again, deep values are re-checked at
     * every enclosing level.
     */
    fun convert(value: Any?, schema: Schema): Any? {
        val schemaMatchResult = schemaMatches(value, schema)
        if (!schemaMatchResult.isSchemaMatches) {
            throw Exception("value:" + value + " does not conform to schema:" + schema + ": " + schemaMatchResult.mismatchReason)
        }
        return when (schema.type) {
            Schema.Type.NULL -> null
            // Integral booleans reach here only as 0 or 1 after validation. Int 1 or Long 1
            // becomes true, so Long 0 becomes false.
            Schema.Type.BOOLEAN -> when (value) {
                is Boolean -> value
                is Int -> value == 1
                else -> value as Long == 1L
            }
            Schema.Type.STRING -> value as String
            Schema.Type.ENUM -> GenericData.EnumSymbol(schema, value as String)
            // Narrowing cannot overflow here because schemaMatches limits Long and BigInteger to
            // the Int range. For example, Long 42 becomes Int 42, while Long 3000000000 was
            // already rejected.
            Schema.Type.INT -> when (value) {
                is Int -> value
                is Long -> value.toInt()
                is BigInteger -> value.toInt()
                else -> throw Exception("expected int, unknown value=$value")
            }
            Schema.Type.LONG -> when (value) {
                is Int -> value.toLong()
                is Long -> value
                is BigInteger -> value.toLong()
                else -> throw Exception("expected long, unknown value=$value")
            }
            // The Double was checked only for magnitude, so toFloat can drop precision: 0.1
            // becomes the nearest Float.
            Schema.Type.FLOAT -> when (value) {
                is Float -> value
                is Double -> value.toFloat()
                is BigInteger -> value.toFloat()
                else -> throw Exception("expected float, unknown value=$value")
            }
            Schema.Type.DOUBLE -> when (value) {
                is Float -> value.toDouble()
                is Double -> value
                is BigInteger -> value.toDouble()
                else -> throw Exception("expected double, unknown value=$value")
            }
            // A ByteArray is wrapped into a ByteBuffer, Avro's generic bytes form, which shares
            // the array rather than copying it. A ByteBuffer passes through unchanged.
            Schema.Type.BYTES -> if (value is ByteArray) ByteBuffer.wrap(value) else value
            // These unchecked casts hold because schemaMatches already required a Map for RECORD
            // and MAP and a List for ARRAY.
            Schema.Type.RECORD -> mapToRecord(
                value as Map<Any?, Any?>,
                schema
            )
            Schema.Type.MAP -> mapToMap(
                value as Map<Any?, Any?>,
                schema
            )
            Schema.Type.ARRAY -> toArray(
                value as List<Any?>,
                schema
            )
            // Branch order decides the result. For a union [int, long], Long 5 fits the int branch
            // first and comes back as Int 5, while Long 5000000000 falls through to long. first
            // finds a branch because the check at the top already proved that one matches.
            Schema.Type.UNION -> {
                // Convert using the first branch of the union the value conforms to.
                val matchingSchema =
                    schema.types.first { input: Schema? ->
                        schemaMatches(
                            value,
                            input!!
                        ).isSchemaMatches
                    }
                convert(value, matchingSchema)
            }
            Schema.Type.FIXED -> throw Exception("unsupported schema type FIXED")
        }
    }

    /**
     * Keys are checked and converted before matching, so field names are looked up by their Avro
     * string form. Each present entry is converted with its field's schema. Schema fields absent
     * from the map are not set here and are left to the builder at build().
     */
    private fun mapToRecord(map: Map<Any?, Any?>, schema: Schema): GenericRecord {
        assertValidMapKeys(map)
        val avroCompatibleMap = convertMapKeys(map)
        val schemaMatchResult = schemaMatches(avroCompatibleMap, schema)
        if (!schemaMatchResult.isSchemaMatches) {
            throw Exception("map=" + map + " does not conform to the schema=" + schema + ": " + schemaMatchResult.mismatchReason)
        }
        val builder = GenericRecordBuilder(schema)
        for ((key, value) in avroCompatibleMap) {
            // getField finds the field here because recordSchemaMatches, reached through the check
            // above, rejects any key that is not in the schema.
            val field = schema.getField(key)
            val fieldSchema = field.schema()
            builder.set(key, convert(value, fieldSchema))
        }
        return builder.build()
    }

    /**
     * Output keys are the converted strings. The LinkedHashMap keeps the iteration order of the
     * key-converted map, and each value is converted against schema.valueType.
     */
    internal fun mapToMap(map: Map<Any?, Any?>, schema: Schema): Map<String, Any?> {
        assertValidMapKeys(map)
        val avroCompatibleMap = convertMapKeys(map)
        val schemaMatchResult = schemaMatches(avroCompatibleMap, schema)
        if (!schemaMatchResult.isSchemaMatches) {
            throw Exception("map=" + map + " does not conform to the schema=" + schema + ": " + schemaMatchResult.mismatchReason)
        }
        val avroMap: MutableMap<String, Any?> = LinkedHashMap()
        for ((key, value) in avroCompatibleMap) {
            avroMap[key] = convert(value, schema.valueType)
        }
        return avroMap
    }

    /**
     * Validates the list against the ARRAY schema, then hands the list to convertArray with its
     * elements still unconverted.
     */
    internal fun toArray(list: List<Any?>, schema: Schema): Any {
        val schemaMatchResult = schemaMatches(list, schema)
        if (!schemaMatchResult.isSchemaMatches) {
            throw Exception("list=" + list + " does not conform to the schema=" + schema + ": " + schemaMatchResult.mismatchReason)
        }
        return convertArray(list, schema)
    }

    /**
     * Holds a match flag plus a human-readable reason. The reason is empty on success and is used
     * only in exception messages.
     */
    private data class SchemaMatchResult(
        val isSchemaMatches: Boolean,
        val mismatchReason: String
    )

    /**
     * Returns a result for type mismatches but can still throw. Key validation and the assert
     * helpers throw instead of returning false, so a map with an invalid key aborts the whole
     * check, even during a union branch search.
     */
    private fun schemaMatches(value: Any?, schema: Schema): SchemaMatchResult {
        when (schema.type) {
            Schema.Type.NULL -> return SchemaMatchResult(
                isSchemaMatches = value == null,
                mismatchReason = "value=$value is not null"
            )
            // Integral booleans must be exactly 0 or 1, so Int 2 or Long -1 is a mismatch.
            Schema.Type.BOOLEAN -> return SchemaMatchResult(
                isSchemaMatches = (value is Boolean || value is Int && (value == 0 || value == 1) || value is Long && (value == 0L || value == 1L)),
                mismatchReason = "value=$value is not a Boolean"
            )
            Schema.Type.STRING -> return SchemaMatchResult(
                isSchemaMatches = value is String,
                mismatchReason = "value=$value is not a String"
            )
            Schema.Type.ENUM -> return SchemaMatchResult(
                isSchemaMatches = (value is String && schema.enumSymbols.contains(value)),
                mismatchReason = "value=" + value + " is not in Enum " + schema.enumSymbols
            )
            // Long and BigInteger values are accepted for INT only within
            // Int.MIN_VALUE..Int.MAX_VALUE. For example, Long 2147483648 fails.
            Schema.Type.INT -> return SchemaMatchResult(
                isSchemaMatches = (value is Int || value is Long && isLongInIntRange(value) || value is BigInteger && isBigIntegerInIntRange(
                    value
                )),
                mismatchReason = "value=$value cannot be converted to Int"
            )
            // Only a Long or an in-range BigInteger matches LONG; an Int value does not.
            Schema.Type.LONG -> return SchemaMatchResult(
                isSchemaMatches = (value is Long || value is BigInteger && isBigIntegerInLongRange(
                    value
                )),
                mismatchReason = "value=$value cannot be converted to Long"
            )
            // Only magnitude is compared against ±Float.MAX_VALUE. A NaN Double fails both
            // comparisons and is rejected, and so are the infinite Doubles.
            Schema.Type.FLOAT -> return SchemaMatchResult(
                isSchemaMatches = (value is Float || value is Double && isDoubleInFloatRange(value) || value is BigInteger && isBigIntegerInFloatRange(
                    value
                )),
                mismatchReason = "value=$value cannot be converted to Float"
            )
            Schema.Type.DOUBLE -> return SchemaMatchResult(
                isSchemaMatches = (value is Double || value is BigInteger && isBigIntegerInDoubleRange(
                    value
                )),
                mismatchReason = "value=$value cannot be converted to Double"
            )
            Schema.Type.BYTES -> return SchemaMatchResult(
                isSchemaMatches = (value is ByteArray || value is ByteBuffer),
                mismatchReason = "value=$value is not Bytes"
            )
            // RECORD and MAP need a Map and ARRAY needs a List. Otherwise a mismatch is returned
            // without inspecting the contents.
            Schema.Type.RECORD -> return if (value is Map<*, *>)
                recordSchemaMatches(value as Map<Any?, Any?>, schema) else SchemaMatchResult(
                isSchemaMatches = false,
                mismatchReason = "value=" + value + " should be a map, cannot be converted to schema=" + schema
            )
            Schema.Type.MAP -> return if (value is Map<*, *>)
                mapSchemaMatches(value as Map<Any?, Any?>, schema) else SchemaMatchResult(
                isSchemaMatches = false,
                mismatchReason = "value=" + value + " should be a map, cannot be converted to schema=" + schema
            )
            Schema.Type.ARRAY -> return if (value is List<*>)
                arraySchemaMatches(value as List<Any?>, schema) else SchemaMatchResult(
                isSchemaMatches = false,
                mismatchReason = "value=" + value + " should be a list, cannot be converted to schema=" + schema
            )
            // Matches when any branch matches. On failure the reason names the whole union rather
            // than each branch's reason.
            Schema.Type.UNION -> {
                for (unionSchema in schema.types) {
                    if (schemaMatches(value, unionSchema).isSchemaMatches)
                        return SchemaMatchResult(
                            isSchemaMatches = true,
                            mismatchReason = ""
                        )
                }
                return SchemaMatchResult(
                    isSchemaMatches = false,
                    mismatchReason = "value=" + value + " cannot be converted to schema=" + schema
                )
            }
            Schema.Type.FIXED -> return SchemaMatchResult(
                isSchemaMatches = false, mismatchReason = "fixed schema type not supported"
            )
        }
    }

    private fun isBigIntegerInIntRange(value: BigInteger): Boolean {
        return value >= BigInteger.valueOf(Int.MIN_VALUE.toLong()) && value <= BigInteger.valueOf(Int.MAX_VALUE.toLong())
    }

    private fun isBigIntegerInLongRange(value: BigInteger): Boolean {
        return value >= BigInteger.valueOf(Long.MIN_VALUE) && value <= BigInteger.valueOf(Long.MAX_VALUE)
    }

    /**
     * Compares through BigDecimal against Float.MAX_VALUE's decimal string, 3.4028235E38. For
     * example, 2^128, about 3.4028237E38, lies above it and is rejected.
     */
    private fun isBigIntegerInFloatRange(value: BigInteger): Boolean {
        return BigDecimal(value) >= BigDecimal(
            (-Float.MAX_VALUE).toString()
        ) && BigDecimal(value) <= BigDecimal(Float.MAX_VALUE.toString())
    }

    private fun isBigIntegerInDoubleRange(value: BigInteger): Boolean {
        return BigDecimal(value) >= BigDecimal(
            (-Double.MAX_VALUE).toString()
        ) && BigDecimal(value) <= BigDecimal(Double.MAX_VALUE.toString())
    }

    private fun isDoubleInFloatRange(d: Double): Boolean {
        return d >= -Float.MAX_VALUE && d <= Float.MAX_VALUE
    }

    private fun isLongInIntRange(l: Long): Boolean {
        return l >= Int.MIN_VALUE && l <= Int.MAX_VALUE
    }

    /**
     * Only keys present in the map are checked, and the first failing field's result is returned.
     * An unknown key is a mismatch: key "x" fails against a record that has no field x. Record
     * fields missing from the map are not checked here.
     */
    private fun recordSchemaMatches(
        map: Map<Any?, Any?>, recordSchema: Schema
    ): SchemaMatchResult {
        assertRecordSchema(recordSchema)
        assertValidMapKeys(map)
        val avroCompatibleMap = convertMapKeys(map)
        for ((key, value) in avroCompatibleMap) {
            val field = recordSchema.getField(key) ?: return SchemaMatchResult(
                isSchemaMatches = false, mismatchReason = "field=$key not part of schema=$recordSchema"
            )
            val schema = field.schema()
            val schemaMatchResult = schemaMatches(value, schema)
            if (!schemaMatchResult.isSchemaMatches) return schemaMatchResult
        }
        return SchemaMatchResult(
            isSchemaMatches = true, mismatchReason = ""
        )
    }

    /**
     * Keys are validated only by assertValidMapKeys. Every value must match valueType, and an
     * empty map matches.
     */
    private fun mapSchemaMatches(
        map: Map<Any?, Any?>, mapSchema: Schema
    ): SchemaMatchResult {
        assertMapSchema(mapSchema)
        assertValidMapKeys(map)
        val avroCompatibleMap = convertMapKeys(map)
        for ((_, value) in avroCompatibleMap) {
            val schemaMatchResult = schemaMatches(value, mapSchema.valueType)
            if (!schemaMatchResult.isSchemaMatches) return schemaMatchResult
        }
        return SchemaMatchResult(isSchemaMatches = true, mismatchReason = "")
    }

    /**
     * Each element must match elementType, and the first failing element's result is returned. An
     * empty list matches.
     */
    private fun arraySchemaMatches(
        list: List<Any?>, arraySchema: Schema
    ): SchemaMatchResult {
        assertArraySchema(arraySchema)
        for (value in list) {
            val schemaMatchResult = schemaMatches(value, arraySchema.elementType)
            if (!schemaMatchResult.isSchemaMatches) return schemaMatchResult
        }
        return SchemaMatchResult(isSchemaMatches = true, mismatchReason = "")
    }

    private fun assertArraySchema(schema: Schema) {
        if (schema.type != Schema.Type.ARRAY) throw Exception("schema not map type, but is " + schema.type)
    }

    /**
     * Throws rather than returning a mismatch. It must run before convertMapKeys, whose
     * non-stringify branch casts the keys without checking them.
     */
    private fun assertValidMapKeys(map: Map<Any?, Any?>) {
        if (stringifyMapKeys) {
            RecordParser.assertValidKeyTypes(map)
        } else {
            assertStringKeys(map)
        }
    }

    /**
     * With stringifyMapKeys, keys are rewritten by RecordParser.convertToValidAvroKey into a new
     * map, and if two keys convert to the same string, mapKeys keeps the later entry's value.
     * Otherwise the same map is returned under a cast, which relies on assertStringKeys having run
     * first.
     */
    private fun convertMapKeys(map: Map<Any?, Any?>): Map<String, Any?> {
        return if (stringifyMapKeys) {
            @Suppress("UNCHECKED_CAST")
            map.mapKeys { RecordParser.convertToValidAvroKey(it.key) } as Map<String, Any?>
        } else {
            @Suppress("UNCHECKED_CAST")
            map as Map<String, Any?>
        }
    }

    /**
     * Null is tested first so that it gets its own message and never reaches the javaClass call.
     */
    private fun assertStringKeys(map: Map<Any?, Any?>) {
        for (key in map.keys) {
            if (key == null) throw Exception("key in map is null")
            if (key !is String) throw Exception("key in map is not string type, but is " + key.javaClass)
        }
    }

    private fun assertRecordSchema(schema: Schema) {
        if (schema.type != Schema.Type.RECORD) throw Exception("schema not record type, but is " + schema.type)
    }

    private fun assertMapSchema(schema: Schema) {
        if (schema.type != Schema.Type.MAP) throw Exception("schema not map type, but is " + schema.type)
    }
}
