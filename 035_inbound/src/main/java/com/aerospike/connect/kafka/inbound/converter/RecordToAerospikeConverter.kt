/*
 * Turns a Kafka record into an Aerospike record by following a record mapping config. The output
 * is a Key (namespace, optional set and user key), a list of bins and an optional TTL. Namespace,
 * set and TTL come either from a static value in the config or from the record's key or value,
 * taken whole or as a named field of a map. The user key always comes from the record. Every entry
 * goes through the companion's convert, which makes sure callers only ever see
 * ConvertToAerospikeException.
 */
package com.aerospike.connect.kafka.inbound.converter

import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Value
import com.aerospike.connect.inbound.aerospike.AerospikeRecord
import com.aerospike.connect.inbound.aerospike.parser.TtlParser
import com.aerospike.connect.kafka.inbound.config.DynamicKeyFieldConfig
import com.aerospike.connect.kafka.inbound.config.FieldConfig
import com.aerospike.connect.kafka.inbound.config.FieldSource
import com.aerospike.connect.kafka.inbound.config.KeyFieldConfig
import com.aerospike.connect.kafka.inbound.config.MultiBinMappingConfig
import com.aerospike.connect.kafka.inbound.config.RecordMappingConfig
import com.aerospike.connect.kafka.inbound.config.SingleBinMappingConfig
import com.aerospike.connect.kafka.inbound.config.StaticKeyFieldConfig

class RecordToAerospikeConverter {
    companion object {

        /**
         * One parser lives in the companion and is shared by every call; it is used only for TTLs
         * given as strings.
         */
        private val ttlParser = TtlParser()

        @Throws(ConvertToAerospikeException::class)
        fun convert(mapping: RecordMappingConfig, record: KafkaRecord): AerospikeRecord {
            return try {
                // Key, then bins, then TTL are built in this order, and the first failure stops
                // the conversion.
                val key = extractKey(mapping, record)
                val bins = extractBins(mapping, record)
                val ttl = extractTtl(mapping, record)
                AerospikeRecord(key, bins, ttl)
            }
            catch (e: Exception) {
                // Conversion errors are rethrown as they are so they are not wrapped twice. Other
                // failures, such as the plain Exception for a missing user key or a failed cast,
                // get wrapped.
                if (e is ConvertToAerospikeException) {
                    throw e
                }
                throw ConvertToAerospikeException(e)
            }
        }

        private fun extractKey(mapping: RecordMappingConfig, record: KafkaRecord): Key {
            return Key(
                    extractNamespace(mapping, record),
                    extractSet(mapping, record),
                    extractUserKey(mapping, record)
            )
        }

        @Throws(Exception::class)
        private fun extractUserKey(mapping: RecordMappingConfig, record: KafkaRecord): Value {
            val keyConfig = mapping.keyField
            // The user key reads the record directly with no static option. A null result throws a
            // plain Exception, which convert then wraps.
            val key = extractField(record, keyConfig.source, keyConfig.fieldName) ?:
                throw Exception("user key missing from record")
            // Byte and Short are widened to Int, so Short 7 becomes Value.get(7). Types such as
            // Double or Boolean are rejected.
            return when (key) {
                is String -> Value.get(key)
                is Byte -> Value.get(key.toInt())
                is Short -> Value.get(key.toInt())
                is Int -> Value.get(key)
                is Long -> Value.get(key)
                is ByteArray -> Value.get(key)
                else -> throw ConvertToAerospikeException("key should be of type int, long, string or bytes but is of type ${key::class.java}")
            }
        }

        @Throws(ConvertToAerospikeException::class)
        private fun extractNamespace(mapping: RecordMappingConfig, record: KafkaRecord): String {
            val namespace = extractKeyField(record, mapping.namespace) ?:
                throw ConvertToAerospikeException("namespace missing from record")
            // A static config value or a record field can hold a non-String, so the type is
            // checked here.
            if (namespace !is String) {
                throw ConvertToAerospikeException("namespace should be of type String, but is ${namespace::class.java}")
            }
            return namespace
        }

        @Throws(ConvertToAerospikeException::class)
        private fun extractSet(mapping: RecordMappingConfig, record: KafkaRecord): String? {
            // Unlike namespace and TTL, a missing set config or a null set value is not an error;
            // the Key is simply built with a null set.
            val setConfig = mapping.set ?: return null
            val set = extractKeyField(record, setConfig) ?: return null
            if (set !is String) {
                throw ConvertToAerospikeException("set should be of type String, but is ${set::class.java}")
            }
            return set
        }

        @Throws(ConvertToAerospikeException::class)
        private fun extractKeyField(
            record: KafkaRecord,
            config: KeyFieldConfig
        ): Any? {
            // A static config returns its value without reading the record at all.
            return when (config) {
                is StaticKeyFieldConfig -> config.value
                is DynamicKeyFieldConfig -> extractField(record, config.source, config.fieldName)
                else -> throw ConvertToAerospikeException("unknown key field config type - ${config::class.java}")
            }
        }

        @Suppress("UNCHECKED_CAST")
        private fun extractField(
            record: KafkaRecord,
            source: FieldSource,
            fieldName: String
        ): Any? {
            // KEY and VALUE return the whole object. The FIELD variants look up a name only when
            // the object is a map and return null otherwise. For example, a plain string value
            // with VALUE_FIELD gives null, which callers treat as missing.
            return when (source) {
                FieldSource.KEY -> record.key
                FieldSource.KEY_FIELD -> (record.key as? Map<String, Any?>)?.get(fieldName)
                FieldSource.VALUE -> record.value
                FieldSource.VALUE_FIELD -> (record.value as? Map<String, Any?>)?.get(fieldName)
            }
        }

        @Throws(ConvertToAerospikeException::class)
        private fun extractTtl(mapping: RecordMappingConfig, record: KafkaRecord): Int? {
            // With no TTL config the result is null, and the TTL is left out of the
            // AerospikeRecord.
            val config = mapping.ttl ?: return null

            val ttl = extractKeyField(record, config) ?:
                throw ConvertToAerospikeException("ttl missing from record")
            return when (ttl) {
                is String -> {
                    try {
                        // Only a ConvertToAerospikeException from the parser is rewrapped with the
                        // offending text. Anything else goes up to convert.
                        ttlParser.parse(ttl)
                    }
                    catch (e: ConvertToAerospikeException) {
                        throw ConvertToAerospikeException("failed to parse ttl - $ttl", e)
                    }
                }
                is Byte -> ttl.toInt()
                is Short -> ttl.toInt()
                is Int -> ttl
                is Long -> {
                    // Only the upper bound is checked, so 3000000000L is rejected here.
                    if (ttl > Int.MAX_VALUE) {
                        throw ConvertToAerospikeException("ttl $ttl exceeds max int value ${Int.MAX_VALUE}")
                    }
                    ttl.toInt()
                }
                else -> throw ConvertToAerospikeException("ttl should be of type String, Byte, Short, Int or Long but is ${ttl::class.java}")
            }
        }

        @Throws(ConvertToAerospikeException::class)
        private fun extractBins(mapping: RecordMappingConfig, record: KafkaRecord): List<Bin> {
            // Without a bins config the record gets no bins.
            val binsConfig = mapping.bins ?: return emptyList()
            // Single-bin mode makes one bin with a null name. If the source is missing, the
            // non-local return makes the whole method return an empty list.
            return when (binsConfig) {
                is SingleBinMappingConfig -> listOf(
                        Bin(
                            null,
                            extractField(record, binsConfig.source, binsConfig.fieldName) ?: return emptyList()
                        )
                )
                is MultiBinMappingConfig -> extractMultiBins(record, binsConfig)
                else -> throw ConvertToAerospikeException("unknown bin config type - ${binsConfig::class.java}")
            }
        }

        @Throws(ConvertToAerospikeException::class)
        @Suppress("UNCHECKED_CAST")
        private fun extractMultiBins(
            record: KafkaRecord,
            binConfig: MultiBinMappingConfig
        ): List<Bin> {
            // Bins are added in three stages: key-map fields first, then value-map fields, then
            // explicit mappings, so mapped bins come last.
            val bins = mutableListOf<Bin>()
            val map = binConfig.map

            // Fields that are explicitly mapped are skipped here and added from the mapping below.
            val key = record.key
            // Map entries with non-String keys are ignored. A field that some mapping already
            // targets is skipped so it is not written twice. For example, key {id:1, name:"a"}
            // with mapping user→KEY_FIELD id gives bin name=a here and user=1 below.
            if (binConfig.allKeyFields && key is Map<*, *>) {
                key.filter {
                    it.key is String
                }.filterNot {
                    map.containsValue(FieldConfig(FieldSource.KEY_FIELD, it.key as String))
                }.forEach {
                    bins.add(Bin(
                        it.key as String,
                        it.value
                    ))
                }
            }
            val value = record.value
            // Value-map fields follow the same rules as key fields, with VALUE_FIELD used in the
            // exclusion check.
            if (binConfig.allValueFields && value is Map<*, *>) {
                value.filter {
                    it.key is String
                }.filterNot {
                    map.containsValue(FieldConfig(FieldSource.VALUE_FIELD, it.key as String))
                }.forEach {
                    bins.add(Bin(
                        it.key as String,
                        it.value
                    ))
                }
            }
            map.forEach {
                // A missing or null source skips only this mapping; return@forEach moves on to the
                // next entry.
                val value = extractField(record, it.value.source, it.value.fieldName) ?: return@forEach
                bins.add(Bin(it.key, value))
            }
            return bins
        }
    }
}
