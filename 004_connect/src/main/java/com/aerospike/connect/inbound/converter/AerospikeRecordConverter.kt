/*
 * Converts an IntermediateInboundRecord into an AerospikeRecord as a RecordMappingConfig directs.
 * extractRecord builds the key (namespace, set, then a user key or digest), the bins and the TTL.
 * Each of these reads the record through extractField, from its key, its value, or a named key or
 * value field. Static key-field configs supply a namespace, set or TTL value without reading the
 * record. Every failure reaches callers as ConvertToAerospikeException, and the class keeps no
 * state between calls apart from the injected TTL parser.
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
class AerospikeRecordConverter @Inject constructor(private val ttlParser: TtlParser) {
    /**
     * Arguments are evaluated left to right, so a key error is raised before any bin or TTL error.
     * Each bin value is wrapped with Value.get before it becomes a Bin.
     */
    fun extractRecord(mapping: RecordMappingConfig, record: IntermediateInboundRecord): AerospikeRecord {
        try {
            return AerospikeRecord(
                extractKey(mapping, record),
                extractBins(mapping, record).map { entry -> Bin(entry.key, Value.get(entry.value)) },
                extractTtl(mapping, record))
        } catch (exception: Exception) {
            // Exceptions that are already ConvertToAerospikeException are rethrown as they are, so
            // they are not wrapped twice. Any other exception, including one from the TTL parser
            // or the record, is wrapped.
            if (exception is ConvertToAerospikeException) {
                throw exception
            } else {
                throw ConvertToAerospikeException(exception)
            }
        }
    }

    fun extractKey(mapping: RecordMappingConfig, record: IntermediateInboundRecord): Key {
        val ns = extractNamespace(mapping, record)
        val set = extractSet(mapping, record)
        val keyConfig = mapping.keyField
        // A user key takes precedence: when both keyField and digest are configured, the digest is
        // never read.
        if (keyConfig != null) {
            val keyValue = extractUserKey(keyConfig, record)
            return Key(ns, set, keyValue)
        }
        val digestConfig = mapping.digest
        if (digestConfig != null) {
            val digest = extractDigest(digestConfig, record)
            // This builds the key from the digest alone, so it has no user key.
            return Key(ns, digest, set, null)
        }
        throw ConvertToAerospikeException("unable to extract user key or digest, digest and user key not configured")
    }

    private fun extractDigest(digestConfig: FieldConfig, record: IntermediateInboundRecord): ByteArray {
        val digest = extractField(record, digestConfig.source, digestConfig.fieldName)
            ?: throw ConvertToAerospikeException("digest missing from record")

        // A string digest is read as Base64. For example, a 28-character string ending in one '='
        // decodes to 20 bytes and passes the length check below.
        val digestBytes = when (digest) {
            is ByteArray -> digest
            is String -> {
                try {
                    Base64.getDecoder().decode(digest)
                } catch (e: Exception) {
                    throw ConvertToAerospikeException("invalid Base64 encoding of digest - $digest", e)
                }

            }

            else -> {
                throw ConvertToAerospikeException("invalid digest type - ${digest.javaClass}, should be a byte array or string.")
            }
        }
        // The length check runs on both raw byte arrays and decoded strings, so a 16-byte array or
        // a string that decodes to 32 bytes is rejected.
        if (digestBytes.size != 20) {
            throw ConvertToAerospikeException("invalid digest length - ${digestBytes.size}, should be 20 bytes in length. Aerospike digest is encoded as RIPEMD-160.")
        }
        return digestBytes
    }

    private fun extractUserKey(mappingConfig: FieldConfig, record: IntermediateInboundRecord): Value {
        val key = (extractField(record, mappingConfig.source, mappingConfig.fieldName))
            ?: throw ConvertToAerospikeException("user key missing from record")

        // Byte and Short are widened to Int. Other types, such as floating-point or boolean
        // values, are rejected.
        return when (key) {
            is String -> Value.get(key)
            is Byte -> Value.get(key.toInt())
            is Short -> Value.get(key.toInt())
            is Int -> Value.get(key)
            is Long -> Value.get(key)
            is ByteArray -> Value.get(key)
            else -> {
                throw ConvertToAerospikeException("invalid user key type - ${key.javaClass}, should be a int, long, string or byte array.")
            }
        }
    }

    private fun extractNamespace(mapping: RecordMappingConfig, record: IntermediateInboundRecord): String {
        val namespaceConfig =
            mapping.namespace ?: throw ConvertToAerospikeException("namespace config missing")
        val namespace = extractKeyField(record, namespaceConfig)
            ?: throw ConvertToAerospikeException("namespace missing from record")

        // The value must be a String. Both static and dynamic configs go through this check, so a
        // non-string static value is rejected as well.
        if (namespace !is String) {
            throw ConvertToAerospikeException("namespace should be of type String, but is ${namespace.javaClass}")
        }
        return namespace
    }

    private fun extractSet(mapping: RecordMappingConfig, record: IntermediateInboundRecord): String? {
        // The set is optional. It is null when set is not configured or when its field is absent,
        // whereas a missing namespace throws.
        val setConfig = mapping.set ?: return null
        val set = extractKeyField(record, setConfig)
            ?: return null

        if (set !is String) {
            throw ConvertToAerospikeException("set should be of type String, but is ${set.javaClass}")
        }
        return set
    }

    /**
     * A static config returns its configured value whatever the record holds. A dynamic config
     * reads one field of the record.
     */
    private fun extractKeyField(record: IntermediateInboundRecord, config: KeyFieldConfig): Any? {
        return when (config) {
            is StaticKeyFieldConfig -> config.value
            is DynamicKeyFieldConfig -> extractField(
                record,
                config.fieldConfig.source,
                config.fieldConfig.fieldName
            )

            else -> {
                throw ConvertToAerospikeException("unknown key field config type - ${config.javaClass}")
            }
        }
    }

    fun extractTtl(mapping: RecordMappingConfig, record: IntermediateInboundRecord): Int? {
        // When no TTL is configured the result is null. When a TTL is configured but its field is
        // null, the method throws instead.
        val ttlConfig = mapping.ttl ?: return null
        val ttlValue = extractKeyField(record, ttlConfig)
            ?: throw ConvertToAerospikeException("ttl missing from record")

        val ttl = when (ttlValue) {
            is String -> {
                // Only ConvertToAerospikeException from the parser is rewrapped here with the
                // offending text. Other exceptions propagate and are wrapped by extractRecord.
                try {
                    ttlParser.parse(ttlValue)
                } catch (e: ConvertToAerospikeException) {
                    throw ConvertToAerospikeException("failed to parse ttl - $ttlValue", e)
                }
            }

            is Byte -> ttlValue.toInt()
            is Short -> ttlValue.toInt()
            is Int -> ttlValue
            is Long -> {
                // Only the upper bound is checked here. For example, 2_147_483_648L is rejected,
                // while 86_400L becomes 86400.
                if (ttlValue > Int.MAX_VALUE) {
                    throw ConvertToAerospikeException("ttl $ttlValue exceeds max int value ${Int.MAX_VALUE}")
                }
                ttlValue.toInt()
            }

            else -> {
                throw ConvertToAerospikeException("ttl should be of type String, Byte, Short, Int or Long but is ${ttlValue.javaClass}")
            }
        }

        return ttl
    }

    fun extractBins(mapping: RecordMappingConfig, record: IntermediateInboundRecord): Map<String, Any?> {
        // With no bins config the record gets no bins.
        val bins = mapping.bins ?: return emptyMap()

        return when (bins) {
            is SingleBinMappingConfig -> {
                val binValue = extractField(record, bins.fieldConfig.source, bins.fieldConfig.fieldName)
                    ?: return emptyMap()
                // A single-bin mapping stores the whole field under the empty bin name. A null
                // field yields no bins rather than an error.
                mapOf(Pair("", binValue))
            }

            is MultiBinMappingConfig -> return extractMultiBins(record, bins)

            else -> {
                throw ConvertToAerospikeException("unknown bin config type - ${bins.javaClass}")
            }
        }
    }

    private fun extractMultiBins(
        record: IntermediateInboundRecord,
        multiBinMappingConfig: MultiBinMappingConfig
    ): Map<String, Any?> {
        // Entries are written in a fixed order: all key fields, then all value fields, then the
        // explicit map. A later write replaces an earlier one with the same bin name, so a value
        // field overrides a key field and an explicit mapping overrides both.
        val bins = mutableMapOf<String, Any?>()

        val mapping = multiBinMappingConfig.map
        if (multiBinMappingConfig.allKeyFields) {
            record.iterateKeyFields { fieldKey, fieldValue ->
                // Only string-named key fields that are not mapped explicitly.
                if (fieldKey is String && !mapping.containsValue(FieldConfig(FieldSource.KEY_FIELD, fieldKey))) {
                    bins[fieldKey] = fieldValue
                }
            }
        }

        if (multiBinMappingConfig.allValueFields) {
            record.iterateValueFields { fieldKey, fieldValue ->
                // Only string-named value fields that are not mapped explicitly.
                if (fieldKey is String && !mapping.containsValue(FieldConfig(FieldSource.VALUE_FIELD, fieldKey))) {
                    bins[fieldKey] = fieldValue
                }
            }
        }

        // An explicit mapping whose field is null is skipped. In that case any same-named bin
        // copied by a wildcard keeps its value.
        mapping.forEach { (binName, binValueMappingConfig) ->
            extractField(record, binValueMappingConfig.source, binValueMappingConfig.fieldName)?.let {
                bins[binName] = it
            }
        }

        return bins
    }

    /**
     * For KEY and VALUE, fieldName is ignored and the whole key or value is returned. The when
     * covers all four FieldSource cases.
     */
    private fun extractField(record: IntermediateInboundRecord, source: FieldSource, fieldName: String): Any? {
        val fieldValue = when (source) {
            FieldSource.KEY -> record.key
            FieldSource.KEY_FIELD -> record.getKeyField(fieldName)
            FieldSource.VALUE -> record.value
            FieldSource.VALUE_FIELD -> record.getValueField(fieldName)
        }

        return fieldValue
    }
}
