/*
 * Turns a Kafka Connect sink record's key and value into plain maps, lists and scalar objects.
 * convert checks each part for null or a missing schema, then hands it to toObject, which
 * dispatches on the schema type: structs become field-name maps, maps and arrays are rebuilt
 * element by element, and other values pass through. The helpers call each other to handle nested
 * structures. Exceptions raised while converting are rethrown wrapped in ParsingException.
 */
package com.aerospike.connect.kafka.inbound.converter

import org.apache.kafka.connect.data.Decimal
import org.apache.kafka.connect.data.Schema
import org.apache.kafka.connect.data.Struct
import org.apache.kafka.connect.sink.SinkRecord

data class KafkaRecord(
    val key: Any?,
    val value: Any?,
) {
    companion object {
        fun convert(record: SinkRecord): KafkaRecord {
            try {
                // A null key stays null and a key without a schema is returned as is, so only
                // schema-backed keys are converted.
                val key = if (record.key() == null) null else
                    if (record.keySchema() == null) record.key() else
                        toObject(record.key(), record.keySchema())

                val value = if (record.value() == null) null else
                    if (record.valueSchema() == null) record.value() else
                        toObject(record.value(), record.valueSchema())

                return KafkaRecord(key, value)
            } catch (e: Exception) {
                throw ParsingException(e)
            }
        }

        // Converter returns Object if the schema is not provided.
        // If the schema is provided, it returns Struct, Map, List, or a primitive object.
        fun toObject(value: Any, schema: Schema): Any {
            // Types other than struct, map and array, including logical types, are returned
            // unchanged.
            return when (schema.type()) {
                Schema.Type.STRUCT -> toMap(value as Struct)
                Schema.Type.MAP -> toMap(value as Map<Any, Any>, schema.keySchema(), schema.valueSchema())
                Schema.Type.ARRAY -> toList(value as List<Any>, schema.valueSchema())
                else -> value
            }
        }

        private fun toMap(struct: Struct): Map<Any, Any> {
            return struct.schema().fields()
                .filter { !(it.schema().isOptional() && struct[it] == null) }
                .associate {
                    val name = it.name()
                    val schema = it.schema()
                    val type = schema.type()
                    name to when (type) {
                        Schema.Type.INT8 -> struct.getInt8(name)
                        Schema.Type.INT16 -> struct.getInt16(name)
                        Schema.Type.INT32 -> struct.get(name)
                        Schema.Type.INT64 -> struct.get(name)
                        Schema.Type.FLOAT32 -> struct.getFloat32(name)
                        Schema.Type.FLOAT64 -> struct.getFloat64(name)
                        Schema.Type.BOOLEAN -> struct.getBoolean(name)
                        Schema.Type.STRING -> struct.getString(name)
                        // Decimal is a logical type carried as BYTES, so the generic get returns
                        // its decoded number instead of raw bytes.
                        Schema.Type.BYTES -> if (schema.name() == Decimal.LOGICAL_NAME) struct.get(name) else struct.getBytes(name)
                        Schema.Type.ARRAY -> toList(struct.getArray<Any>(name), schema.valueSchema())
                        Schema.Type.MAP -> toMap(struct.getMap<Any, Any>(name), schema.keySchema(), schema.valueSchema())
                        Schema.Type.STRUCT -> toMap(struct.getStruct(name))
                    }
                }
        }

        private fun toMap(map: Map<Any, Any>, keySchema: Schema, valueSchema: Schema): Map<Any, Any> {
            return map
                .filterValues { it != null }
                .mapKeys { toObject(it.key, keySchema) }
                .mapValues { toObject(it.value, valueSchema) }
        }

        private fun toList(list: List<Any>, schema: Schema): List<Any> {
            return when (schema.type()) {
                // Every branch drops null elements, so [1, null, 2] becomes [1, 2].
                Schema.Type.STRUCT -> list.filterNotNull().map { toMap(it as Struct) }
                Schema.Type.MAP -> list.filterNotNull().map { toMap(it as Map<Any, Any>, schema.keySchema(), schema.valueSchema()) }
                Schema.Type.ARRAY -> list.filterNotNull().map { toList(it as List<Any>, schema.valueSchema()) }
                else -> list.filterNotNull()
            }
        }
    }
}
