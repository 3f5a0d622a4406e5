/*
 * Turns a generic inbound record into an Aerospike record, guided by a RecordMappingConfig.
 * extractRecord builds the key first, then the bins, then the ttl. Every value is read through
 * extractField, which maps a FieldSource to the record's whole key, whole value, or one named
 * field. Static key-field configs supply their value directly without reading the record.
 * extractRecord rethrows any failure as ConvertToAerospikeException.
 */
package com.aerospike.connect.inbound.converter

import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Value
import com.aerospike.connect.aerospike.AerospikeRecord
import com.aerospike.connect.aerospike.parser.TtlParser
import com.aerospike.connect.inbound.aerospike.exception.ConvertToAerospikeException
import com.aerospike.connect.inbound.config.BinMappingConfig
import com.aerospike.connect.inbound.config.DynamicKeyFieldConfig
import com.aerospike.connect.inbound.config.FieldConfig
import com.aerospike.connect.inbound.config.FieldSource
import com.aerospike.connect.inbound.config.KeyFieldConfig
import com.aerospike.connect.inbound.config.MultiBinMappingConfig
import com.aerospike.connect.inbound.config.RecordMappingConfig
import com.aerospike.connect.inbound.config.SingleBinMappingConfig
import com.aerospike.connect.inbound.config.StaticKeyFieldConfig

import jakarta.inject.Inject
import jakarta.inject.Singleton

import java.util.Base64

@Singleton
class AerospikeRecordConverter @Inject constructor(
    private val ttlParser: TtlParser
) {
    /**
     * Because the key is built first, a missing namespace or key fails before any bins are read;
     * Value.get picks the Aerospike value type from each bin value's runtime class.
     */
    fun extractRecord(
        mapping: RecordMappingConfig,
        record: IntermediateInboundRecord
    ): AerospikeRecord {
        try {
            // extract namespace, set and user key (or digest)
            val key = extractKey(mapping, record)

            // extract bins
            val bins = extractBins(mapping, record).map { Bin(it.key, Value.get(it.value)) }

            // extract ttl
            val ttl = extractTtl(mapping, record)
            return AerospikeRecord(key, bins, ttl)
        } catch (e: Exception) {
            // Conversion errors keep their own message; only other exceptions get wrapped.
            if (e is ConvertToAerospikeException) {
                throw e
            }
            throw ConvertToAerospikeException(e)
        }
    }

    /**
     * When both keyField and digest are configured, keyField wins and the digest is never read.
     */
    fun extractKey(
        mapping: RecordMappingConfig,
        record: IntermediateInboundRecord
    ): Key {
        val namespace = extractNamespace(mapping, record)
        val set = extractSet(mapping, record)
        if (mapping.keyField != null) {
            val userKey = extractUserKey(mapping.keyField, record)
            return Key(namespace, set, userKey)
        } else if (mapping.digest != null) {
            val digest = extractDigest(mapping.digest, record)
            // The digest constructor takes the digest before the set and gets a null user key, so
            // the record is addressed by digest alone.
            return Key(namespace, digest, set, null)
        } else {
            throw ConvertToAerospikeException("unable to extract user key or digest, digest and user key not configured")
        }
    }

    /**
     * String digests must be Base64; for example, a 28-character string ending in one '=' decodes
     * to the 20 bytes that the length check below requires.
     */
    private fun extractDigest(digestConfig: FieldConfig, record: IntermediateInboundRecord): ByteArray {
        val digestField =
            extractField(record, digestConfig.source, digestConfig.fieldName)
                ?: throw ConvertToAerospikeException("digest missing from record")

        val digest: ByteArray
        when (digestField) {
            is String -> digest = try {
                Base64.getDecoder().decode(digestField)
            } catch (e: Exception) {
                throw ConvertToAerospikeException("invalid Base64 encoding of digest - $digestField", e)
            }

            is ByteArray -> digest = digestField
            else -> throw ConvertToAerospikeException(
                "invalid digest type - ${digestField::class.java}, " +
                        "should be a byte array or string."
            )
        }
        // Raw byte arrays and decoded strings both pass through this length check.
        if (digest.size != 20) {
            throw ConvertToAerospikeException(
                "invalid digest length - ${digest.size}, " +
                        "should be 20 bytes in length. Aerospike digest is encoded as RIPEMD-160."
            )
        }
        return digest
    }

    /**
     * Only String, Byte, Short, Int, Long and ByteArray values are accepted; any other type, such
     * as Double or Boolean, is rejected rather than converted.
     */
    private fun extractUserKey(mappingConfig: FieldConfig, record: IntermediateInboundRecord): Value {
        val value =
            extractField(record, mappingConfig.source, mappingConfig.fieldName)
                ?: throw ConvertToAerospikeException("user key missing from record")
        return when (value) {
            is String -> Value.get(value)
            is Byte -> Value.get(value)
            is Short -> Value.get(value)
            is Int -> Value.get(value)
            is Long -> Value.get(value)
            is ByteArray -> Value.get(value)
            else -> throw ConvertToAerospikeException(
                "invalid user key type - ${value::class.java}" +
                        ", should be a int, long, string or byte array."
            )
        }
    }

    /**
     * Namespace is mandatory in both config and record, and a static or dynamic value must be a
     * String.
     */
    private fun extractNamespace(mapping: RecordMappingConfig, record: IntermediateInboundRecord): String {
        val namespaceConfig = mapping.namespace ?: throw ConvertToAerospikeException("namespace config missing")
        val namespace = extractKeyField(record, namespaceConfig) ?: throw ConvertToAerospikeException("namespace missing from record")
        if (namespace !is String) {
            throw ConvertToAerospikeException("namespace should be of type String, but is ${namespace::class.java}")
        }
        return namespace
    }

    /**
     * The set is optional: a missing config or a null field gives a null set, but a non-String
     * value is still an error.
     */
    private fun extractSet(mapping: RecordMappingConfig, record: IntermediateInboundRecord): String? {
        if (mapping.set == null) {
            return null
        }
        val set = extractKeyField(record, mapping.set) ?: return null
        if (set !is String) {
            throw ConvertToAerospikeException("set should be of type String, but is ${set::class.java}")
        }
        return set
    }

    /**
     * A static config returns its value as is; a dynamic config reads the record through its
     * nested field config.
     */
    private fun extractKeyField(record: IntermediateInboundRecord, config: KeyFieldConfig): Any? {
        return when (config) {
            is StaticKeyFieldConfig -> config.value
            is DynamicKeyFieldConfig -> extractField(record, config.fieldConfig.source, config.fieldConfig.fieldName)
            else -> throw ConvertToAerospikeException("unknown key field config type - ${config::class.java}")
        }
    }

    /**
     * Returns null when no ttl is configured, but once configured a missing value is an error;
     * numbers are narrowed to Int, e.g. a Long of 3000000000 exceeds 2147483647 and is rejected.
     */
    fun extractTtl(mapping: RecordMappingConfig, record: IntermediateInboundRecord): Int? {
        if (mapping.ttl == null) {
            return null
        }
        val ttl = extractKeyField(record, mapping.ttl)
            ?: throw ConvertToAerospikeException("ttl missing from record")
        return when (ttl) {
            is String -> try {
                ttlParser.parse(ttl)
            } catch (e: ConvertToAerospikeException) {
                throw ConvertToAerospikeException("failed to parse ttl - $ttl", e)
            }
            is Byte -> ttl.toInt()
            is Short -> ttl.toInt()
            is Int -> ttl
            is Long -> {
                if (ttl > Integer.MAX_VALUE) {
                    throw ConvertToAerospikeException("ttl $ttl exceeds max int value ${Integer.MAX_VALUE}")
                }
                ttl.toInt()
            }
            else -> throw ConvertToAerospikeException(
                "ttl should be of type String, Byte, Short, Int or Long " +
                        "but is ${ttl::class.java}"
            )
        }
    }

    /**
     * With no bin config, or a single-bin field that is null, the record gets no bins; a single
     * bin is stored under the empty bin name.
     */
    fun extractBins(
        mapping: RecordMappingConfig,
        record: IntermediateInboundRecord
    ): Map<String, Any?> {
        val binsConfig = mapping.bins ?: return emptyMap()
        return when (binsConfig) {
            is SingleBinMappingConfig -> {
                val value = extractField(record, binsConfig.fieldConfig.source, binsConfig.fieldConfig.fieldName) ?: return emptyMap()
                mapOf("" to value)
            }
            is MultiBinMappingConfig -> {
                extractMultiBins(record, binsConfig)
            }
            else -> throw ConvertToAerospikeException("unknown bin config type - ${binsConfig::class.java}")
        }
    }

    /**
     * Later writes win: key fields first, then value fields with the same name overwrite them,
     * then explicit mappings override both. Fields an explicit mapping already reads are left out
     * of the bulk copy. For example, a mapping age to value field a, with value fields a=1 and
     * b=2, gives b=2 and age=1.
     */
    private fun extractMultiBins(
        record: IntermediateInboundRecord,
        multiBinMappingConfig: MultiBinMappingConfig
    ): Map<String, Any?> {
        val resultMap = mutableMapOf<String, Any?>()
        val map = multiBinMappingConfig.map
        if (multiBinMappingConfig.allKeyFields) {
            record.iterateKeyFields { fieldKey, fieldValue ->
                if (fieldKey is String && !map.containsValue(FieldConfig(FieldSource.KEY_FIELD, fieldKey))) {
                    resultMap[fieldKey] = fieldValue
                }
            }
        }
        if (multiBinMappingConfig.allValueFields) {
            record.iterateValueFields { fieldKey, fieldValue ->
                if (fieldKey is String && !map.containsValue(FieldConfig(FieldSource.VALUE_FIELD, fieldKey))) {
                    resultMap[fieldKey] = fieldValue
                }
            }
        }
        map
            .forEach { (binName, binConfig) ->
                val field = extractField(record, binConfig.source, binConfig.fieldName)
                // A null mapped field adds no bin, whereas null values copied in bulk above are
                // kept.
                if (field != null) {
                    resultMap[binName] = field
                }
            }
        return resultMap
    }

    private fun extractField(
        record: IntermediateInboundRecord,
        source: FieldSource,
        fieldName: String?
    ): Any? {
        // KEY and VALUE ignore fieldName and return the whole key or value.
        return when (source) {
            FieldSource.KEY -> record.key
            FieldSource.KEY_FIELD -> record.getKeyField(fieldName)
            FieldSource.VALUE -> record.value
            FieldSource.VALUE_FIELD -> record.getValueField(fieldName)
        }
    }
}
