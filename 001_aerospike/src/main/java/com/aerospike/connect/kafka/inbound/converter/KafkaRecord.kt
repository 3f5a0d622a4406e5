/*
 * Turns a Kafka Connect SinkRecord into a KafkaRecord holding plain maps, lists and values.
 * validateAndConvert first checks the key and value against their schemas, then walks each one
 * through toObject. Structs become maps keyed by field name, and maps and arrays are converted
 * element by element. The accessor methods read fields only when the key or value ended up as a
 * map. Any failure is rethrown as ParsingException.
 */
package com.aerospike.connect.kafka.inbound.converter

import com.aerospike.connect.inbound.aerospike.exception.ParsingException
import com.aerospike.connect.inbound.converter.IntermediateInboundRecord
import org.apache.kafka.connect.data.ConnectSchema
import org.apache.kafka.connect.data.Decimal
import org.apache.kafka.connect.data.Schema
import org.apache.kafka.connect.data.Struct
import org.apache.kafka.connect.sink.SinkRecord

data class KafkaRecord(
    override val key: Any?,
    override val value: Any?
) : IntermediateInboundRecord {
    /**
     * The safe cast yields null for a non-map key, such as a plain string, so the lookup returns
     * null instead of throwing.
     */
    override fun getKeyField(fieldName: String?): Any? =
        (key as? MutableMap<Any?, Any?>)?.get(fieldName)

    override fun getValueField(fieldName: String?): Any? =
        (value as? MutableMap<Any?, Any?>)?.get(fieldName)

    /**
     * Does nothing when the key is not a map; otherwise the callback runs once per entry.
     */
    override fun iterateKeyFields(processField: (name: Any?, value: Any?) -> Unit) {
        (key as? MutableMap<Any, Any?>)?.forEach {
            processField(it.key, it.value)
        }
    }

    override fun iterateValueFields(processField: (name: Any?, value: Any?) -> Unit) {
        (value as? MutableMap<Any, Any?>)?.forEach {
            processField(it.key, it.value)
        }
    }

    companion object {
        /**
         * Validation runs before any cast, so a value that does not match its schema is reported
         * before conversion starts. A null part stays null, and a part without a schema is kept as
         * received. Cast errors during conversion are also wrapped in ParsingException.
         */
        fun validateAndConvert(record: SinkRecord): KafkaRecord {
            validate(record)
            try {
                val key = when {
                    (record.key() == null) -> null
                    (record.keySchema() == null) -> record.key() as Any
                    else -> toObject(record.key(), record.keySchema())
                }
                val value = when {
                    (record.value() == null) -> null
                    (record.valueSchema() == null) -> record.value() as Any
                    else -> toObject(record.value(), record.valueSchema())
                }
                return KafkaRecord(key, value)
            } catch (e: Exception) {
                throw ParsingException(e)
            }
        }

        /**
         * Only parts that carry a schema are checked, so schemaless keys or values always pass.
         */
        fun validate(record: SinkRecord) {
            try {
                if (record.keySchema() != null) {
                    ConnectSchema.validateValue(record.keySchema(), record.key())
                }
                if (record.valueSchema() != null) {
                    ConnectSchema.validateValue(record.valueSchema(), record.value())
                }
            } catch (e: Exception) {
                throw ParsingException(e)
            }
        }

        /**
         * Only ARRAY, MAP and STRUCT recurse; every other schema type returns the value unchanged.
         */
        fun toObject(value: Any, schema: Schema): Any {
            return when (schema.type()) {
                Schema.Type.ARRAY -> toList(value as List<Any?>, schema.valueSchema())
                Schema.Type.MAP -> toMap(value as Map<Any, Any>, schema.keySchema(), schema.valueSchema())
                Schema.Type.STRUCT -> toMap(value as Struct)
                else -> value
            }
        }

        /**
         * Optional fields whose value is null are left out, so a null optional field "age"
         * produces no "age" key. Non-optional fields are kept.
         */
        private fun toMap(struct: Struct): Map<Any, Any?> =
            struct.schema().fields().filter {
                // fields which have optional schema and are null are skipped
                (it.schema().isOptional && struct.get(it) == null).not()
            }.associate { field ->
                val key = field.name()
                val schema = field.schema()
                val value = when (schema.type()) {
                    Schema.Type.ARRAY -> toList(struct.getArray(key), schema.valueSchema())
                    Schema.Type.MAP -> toMap(
                        struct.getMap<Any, Any>(key), schema.keySchema(),
                        schema.valueSchema()
                    )

                    Schema.Type.STRUCT -> toMap(struct.getStruct(key))
                    Schema.Type.INT8 -> struct.getInt8(key)
                    Schema.Type.INT16 -> struct.getInt16(key)
                    // The generic get returns the stored object without casting it to a boxed
                    // number, so logical types built on these base types come through as stored.
                    Schema.Type.INT32 -> struct.get(key)
                    Schema.Type.INT64 -> struct.get(key)
                    Schema.Type.FLOAT32 -> struct.getFloat32(key)
                    Schema.Type.FLOAT64 -> struct.getFloat64(key)
                    Schema.Type.BOOLEAN -> struct.getBoolean(key)
                    Schema.Type.STRING -> struct.getString(key)
                    // Decimal values are stored as BigDecimal rather than raw bytes, so the
                    // generic get is used for them.
                    Schema.Type.BYTES -> if (schema.name() == Decimal.LOGICAL_NAME) struct.get(key) else struct.getBytes(key)
                }
                key to value
            }

        /**
         * Entries with null values are dropped before conversion. If two keys convert to equal
         * objects, mapKeys keeps the later entry.
         */
        private fun toMap(map: Map<Any, Any>, keySchema: Schema, valueSchema: Schema): Map<Any, Any> =
            map.filter {
                it.value != null
            }.mapKeys {
                toObject(it.key, keySchema)
            }.mapValues {
                toObject(it.value, valueSchema)
            }

        /**
         * Null elements are removed at every nesting level, so [1, null, 2] becomes [1, 2].
         */
        private fun toList(list: List<Any?>, schema: Schema): List<Any> =
            when (schema.type()) {
                Schema.Type.ARRAY -> list.filterNotNull().map {
                    toList(it as List<Any>, schema.valueSchema())
                }

                Schema.Type.MAP -> list.filterNotNull().map {
                    toMap(it as Map<Any, Any>, schema.keySchema(), schema.valueSchema())
                }

                Schema.Type.STRUCT -> list.filterNotNull().map { toMap(it as Struct) }
                else -> list.filterNotNull()
            }
    }
}
