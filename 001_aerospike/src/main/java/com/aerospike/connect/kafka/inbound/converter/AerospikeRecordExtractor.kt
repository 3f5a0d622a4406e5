/*
 * Converts a Kafka record into an Aerospike record made of a key, bins and an optional TTL, as a
 * mapping config directs. extractRecord calls extractKey, extractBins and extractTtl in that
 * order. Each of them reads data through extractField, which returns the whole Kafka key or value,
 * or one entry of it when it is a map. Namespace, set and TTL go through extractKeyField instead,
 * which can also return a fixed value taken from the config. The only state is the injected
 * TtlParser.
 */
package com.aerospike.connect.kafka.inbound.converter

import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Value
import com.aerospike.connect.aerospike.AerospikeRecord
import com.aerospike.connect.aerospike.parser.TtlParser
import com.aerospike.connect.inbound.aerospike.exception.ConvertToAerospikeException
import com.aerospike.connect.kafka.inbound.config.BinMappingConfig
import com.aerospike.connect.kafka.inbound.config.DynamicKeyFieldConfig
import com.aerospike.connect.kafka.inbound.config.FieldConfig
import com.aerospike.connect.kafka.inbound.config.FieldSource
import com.aerospike.connect.kafka.inbound.config.FieldSource.KEY
import com.aerospike.connect.kafka.inbound.config.FieldSource.KEY_FIELD
import com.aerospike.connect.kafka.inbound.config.FieldSource.VALUE
import com.aerospike.connect.kafka.inbound.config.FieldSource.VALUE_FIELD
import com.aerospike.connect.kafka.inbound.config.KafkaRecordMappingConfig
import com.aerospike.connect.kafka.inbound.config.KeyFieldConfig
import com.aerospike.connect.kafka.inbound.config.MultiBinMappingConfig
import com.aerospike.connect.kafka.inbound.config.SingleBinMappingConfig
import com.aerospike.connect.kafka.inbound.config.StaticKeyFieldConfig
import java.util.Base64
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AerospikeRecordExtractor @Inject constructor(
    private val ttlParser: TtlParser
) {

    /**
     * Convert a KafkaRecord to an AerospikeRecord.
     *
     * The mapping config defines how fields are extracted from a Kafka record.
     */
    fun extractRecord(
        mapping: KafkaRecordMappingConfig,
        record: KafkaRecord
    ): AerospikeRecord {
        // The steps run in the order key, bins, TTL, so a record with both a bad key and a bad TTL
        // reports the key error first.
        try {
            // 1. Extract key
            val aerospikeKey = extractKey(mapping, record)
            // 2. Extract bins
            val extractedBins = extractBins(mapping, record)
            // Bin names come from the map keys, so the single-bin mapping produces one bin whose
            // name is empty.
            val aerospikeBins = extractedBins.map { Bin(it.key, it.value) }
            // 3. Extract TTL
            val ttl = extractTtl(mapping, record)

            return AerospikeRecord(
                key = aerospikeKey,
                bins = aerospikeBins,
                ttl = ttl
            )
        } catch (ex: Exception) {
            // Conversion errors pass through unchanged and any other exception is wrapped, so
            // callers only have to catch ConvertToAerospikeException.
            throw if (ex is ConvertToAerospikeException) {
                ex
            } else {
                ConvertToAerospikeException(ex)
            }
        }
    }

    /**
     * Extract key from a Kafka record.
     *
     * Keys are built according to the mapping. A user key, or if no key field is configured a digest, is extracted
     * along with namespace and set.
     */
    fun extractKey(
        mapping: KafkaRecordMappingConfig,
        record: KafkaRecord
    ): Key {
        // The namespace is required and is read before the key, so a missing namespace fails even
        // when a user key or digest is present.
        val namespace = extractNamespace(mapping, record)
        val set = extractSet(mapping, record)
        val keyFieldConfig = mapping.keyField
        // A configured key field takes priority over the digest. If it is configured but its value
        // is absent, extractUserKey throws rather than returning null, so there is no fallback to
        // the digest.
        val userKey = keyFieldConfig?.let { extractUserKey(it, record) }
        if (userKey != null) {
            // 1. Extract key to make the user key of an Aerospike record
            return Key(namespace, set, userKey)
        }
        // 2. Extract digest
        val digestConfig = mapping.digest
        val digest = digestConfig?.let { extractDigest(it, record) }
        if (digest != null) {
            // A key built from a digest carries no user key, which is the null last argument.
            return Key(namespace, digest, set, null)
        }
        // Reached only when neither keyField nor digest is configured, since both extractors throw
        // instead of returning null.
        throw ConvertToAerospikeException("unable to extract user key or digest, digest and user key not configured")
    }

    /**
     * Extract digest from a Kafka record.
     */
    private fun extractDigest(
        digestConfig: FieldConfig,
        record: KafkaRecord
    ): ByteArray {
        val digestAny = extractField(record, digestConfig.source, digestConfig.fieldName) ?: throw (
            ConvertToAerospikeException("digest missing from record")
        )

        // A String is read as Base64. For example, a 28-character string ending in one '=' decodes
        // to 20 bytes and passes the length check below.
        val digest = when (digestAny) {
            is String -> {
                try {
                    Base64.getDecoder().decode(digestAny)
                } catch (ex: Exception) {
                    throw ConvertToAerospikeException("invalid Base64 encoding of digest - $digestAny", ex)
                }
            }

            is ByteArray -> {
                digestAny
            }

            else -> {
                throw ConvertToAerospikeException("invalid digest type - ${digestAny.javaClass}, should be a byte array or string.")
            }
        }

        // The length is checked after decoding, so both the String path and the ByteArray path are
        // held to it.
        if (digest.size != 20) {
            throw ConvertToAerospikeException("invalid digest length - ${digest.size}, should be 20 bytes in length. Aerospike digest is encoded as RIPEMD-160.")
        }

        return digest
    }

    private fun extractUserKey(
        mappingConfig: FieldConfig,
        record: KafkaRecord
    ): Value {
        val userKeyAny = extractField(record, mappingConfig.source, mappingConfig.fieldName) ?: throw (
            ConvertToAerospikeException("user key missing from record")
        )

        // Byte and Short are widened to Int. Any other type, including Float, Double or Boolean,
        // is rejected.
        return when (userKeyAny) {
            is String -> Value.get(userKeyAny)
            is Byte -> Value.get(userKeyAny.toInt())
            is Short -> Value.get(userKeyAny.toInt())
            is Int -> Value.get(userKeyAny)
            is Long -> Value.get(userKeyAny)
            is ByteArray -> Value.get(userKeyAny)
            else -> throw ConvertToAerospikeException("invalid user key type - ${userKeyAny.javaClass}, should be a int, long, string or byte array.")
        }
    }

    /**
     * Extract namespace from a Kafka record.
     */
    private fun extractNamespace(
        mapping: KafkaRecordMappingConfig,
        record: KafkaRecord
    ): String {
        // Unlike the set, the namespace must be both configured and present.
        val namespaceConfig = mapping.namespace ?: throw ConvertToAerospikeException("namespace config missing")
        val namespaceAny = extractKeyField(
            record = record,
            config = namespaceConfig
        )
        val namespace = namespaceAny ?: throw ConvertToAerospikeException("namespace missing from record")

        if (namespace !is String) {
            throw ConvertToAerospikeException("namespace should be of type String, but is ${namespace.javaClass}")
        }

        return namespace
    }

    /**
     * Extract set from a Kafka record.
     */
    private fun extractSet(
        mapping: KafkaRecordMappingConfig,
        record: KafkaRecord
    ): String? {
        // The set is optional: no config or a null value gives a key without a set, but a
        // non-String value is an error.
        val setConfig = mapping.set ?: return null
        val setAny = extractKeyField(
            record = record,
            config = setConfig
        ) ?: return null

        if (setAny !is String) {
            throw ConvertToAerospikeException("set should be of type String, but is ${setAny.javaClass}")
        }

        return setAny
    }

    /**
     * A static config returns its fixed value whatever the record holds, while a dynamic one reads
     * the value from the record through extractField.
     */
    private fun extractKeyField(
        record: KafkaRecord,
        config: KeyFieldConfig
    ): Any? {
        return when (config) {
            is StaticKeyFieldConfig -> {
                config.value
            }

            is DynamicKeyFieldConfig -> {
                extractField(record, config.source, config.fieldName)
            }

            else -> throw ConvertToAerospikeException("unknown key field config type - ${config.javaClass}")
        }
    }

    /**
     * Extract record time to live from a Kafka record.
     */
    fun extractTtl(
        mapping: KafkaRecordMappingConfig,
        record: KafkaRecord
    ): Int? {
        // Get ttl field config
        val ttlConfig: KeyFieldConfig = mapping.ttl ?: return null
        // Extract from record
        val ttlAny: Any? = extractKeyField(
            record = record,
            config = ttlConfig
        )
        // Unlike the set, a configured TTL that resolves to null is an error rather than meaning
        // no TTL.
        @Suppress("UnnecessaryVariable")
        val ttl = ttlAny ?: throw ConvertToAerospikeException("ttl missing from record")

        return when (ttl) {
            is String -> {
                try {
                    // Only a ConvertToAerospikeException from the parser is rewrapped with the
                    // offending text. Any other exception propagates, and extractRecord wraps it.
                    ttlParser.parse(ttl)
                } catch (ex: ConvertToAerospikeException) {
                    throw ConvertToAerospikeException("failed to parse ttl - $ttl", ex)
                }
            }
            is Byte -> ttl.toInt()
            is Short -> ttl.toInt()
            is Int -> ttl
            is Long -> {
                // For example, 3_000_000_000L is above 2_147_483_647 and throws, while 86_400L
                // becomes 86400.
                if (ttl > Integer.MAX_VALUE) {
                    throw ConvertToAerospikeException("ttl $ttl exceeds max int value ${Integer.MAX_VALUE}")
                }
                ttl.toInt()
            }
            else -> {
                throw ConvertToAerospikeException(
                    "ttl should be of type String, Byte, Short, Int or Long but is ${ttl.javaClass}"
                )
            }
        }
    }

    /**
     * Extract bins from a Kafka record.
     */
    internal fun extractBins(
        mapping: KafkaRecordMappingConfig,
        record: KafkaRecord
    ): Map<String, Any?> {
        // With no bins config the result is empty, so the record carries only its key and TTL.
        val bins: BinMappingConfig = mapping.bins ?: return emptyMap()

        when (bins) {
            is SingleBinMappingConfig -> {
                // A null source value gives no bins at all rather than a bin holding null.
                val bin = extractField(record, bins.source, bins.fieldName) ?: return emptyMap()
                return mapOf(Pair("", bin))
            }
            is MultiBinMappingConfig -> {
                return extractMultiBins(record, bins)
            }
            else -> {
                throw ConvertToAerospikeException("unknown bin config type - ${bins.javaClass}")
            }
        }
    }

    private fun extractMultiBins(
        record: KafkaRecord,
        binConfig: MultiBinMappingConfig
    ): Map<String, Any?> {
        val resultMap = mutableMapOf<String, Any?>()
        val map = binConfig.map

        // Keep all key fields as bins
        val keyMap = record.key
        // Only entries with String keys are copied. An entry is skipped when
        // FieldConfig(KEY_FIELD, name) is among the explicit mapping's values, so it appears only
        // under its configured bin name.
        if (binConfig.allKeyFields && keyMap is Map<*, *>) {
            keyMap
                .filter { it.key is String }
                .filterNot { map.containsValue(FieldConfig(KEY_FIELD, it.key as String)) }
                .forEach { resultMap[it.key as String] = it.value }
        }

        // Keep all value fields as bins
        val valueMap = record.value
        // Value fields are copied after key fields, so when names clash the value field overwrites
        // the key field.
        if (binConfig.allValueFields && valueMap is Map<*, *>) {
            valueMap
                .filter { it.key is String }
                .filterNot { map.containsValue(FieldConfig(VALUE_FIELD, it.key as String)) }
                .forEach { resultMap[it.key as String] = it.value }
        }

        // Extract the bins configured in the mapping
        for ((binName, binConfig) in map) {
            val field = extractField(record, binConfig.source, binConfig.fieldName)
            // Explicit mappings are applied last and replace copied fields that have the same bin
            // name, but a null result leaves any copied value in place. For example, key {id:1},
            // value {id:2, x:3}, both copy flags set and an empty map give {id:2, x:3}.
            if (field != null) {
                resultMap[binName] = field
            }
        }
        return resultMap
    }

    private fun extractField(
        record: KafkaRecord,
        source: FieldSource,
        fieldName: String
    ): Any? {
        // KEY and VALUE return the whole key or value. The _FIELD sources return null when the key
        // or value is not a map or lacks the field, and callers treat that null as missing.
        return when (source) {
            KEY -> record.key
            KEY_FIELD -> (record.key as? Map<String, Any?>)?.get(fieldName)
            VALUE -> record.value
            VALUE_FIELD -> (record.value as? Map<String, Any?>)?.get(fieldName)
        }
    }
}
