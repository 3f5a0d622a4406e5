/*
 * Holds how an inbound record maps to bins, key parts and ttl, and checks that mapping before it
 * is used. validate runs the bin checks, then the key checks, then the ttl check, and finally
 * requires bins or a full key. Each sub-check wraps a nested failure in a new exception whose
 * message names the field, keeping the original as the cause.
 */
package com.aerospike.connect.inbound.config

import com.aerospike.connect.aerospike.config.AerospikeDeleteOperationConfig
import com.aerospike.connect.aerospike.config.AerospikeOperationConfig
import com.aerospike.connect.aerospike.config.AerospikeWriteOperationConfig
import com.aerospike.connect.aerospike.parser.TtlParser
import com.fasterxml.jackson.annotation.JsonProperty

data class RecordMappingConfig(
    val bins: BinMappingConfig? = null,
    @JsonProperty("key-field")
    val keyField: FieldConfig? = null,
    val digest: FieldConfig? = null,
    val namespace: KeyFieldConfig? = null,
    val set: KeyFieldConfig? = null,
    val ttl: KeyFieldConfig? = null,
) {
    fun validate(
        operationConfig: AerospikeOperationConfig,
        isBinsRequired: Boolean,
        isKeyRequired: Boolean
    ) {
        // Order matters for error reporting: the first failing check throws, so bin problems are
        // reported before key or ttl problems.
        validateBinConfig(operationConfig, isBinsRequired)
        validateKeyConfig(isKeyRequired)
        validateTtl(ttl)
        // Catches configs that pass with both flags false yet map nothing; for example, namespace
        // set, no digest or key-field, and bins null throws here.
        if (bins == null && !isAerospikeKeyConfigured()) {
            throw Exception("invalid config - bins or key ([digest or key-field] and namespace) need to be specified")
        }
    }

    /**
     * A key needs namespace plus digest or key-field; set is optional. Unlike validateKeyConfig,
     * this accepts digest and key-field together.
     */
    fun isAerospikeKeyConfigured(): Boolean {
        if (namespace == null) {
            return false
        }
        if (digest == null && keyField == null) {
            return false
        }
        return true
    }

    private fun validateTtl(ttl: KeyFieldConfig?) {
        try {
            ttl?.validate()
            // Static ttl strings are parsed here so a malformed value fails at config time; other
            // ttl kinds get only their own validate.
            if (ttl is StaticKeyFieldConfig) TtlParser().parse(ttl.value)
        } catch (e: Exception) {
            // The `?: ""` keeps the prefix readable when the cause has no message.
            throw Exception("invalid config for ttl - ${e.message ?: ""}", e)
        }
    }

    /**
     * With isKeyRequired false, no part is mandatory, but any part that is present is still
     * validated.
     */
    private fun validateKeyConfig(isKeyRequired: Boolean) {
        if (isKeyRequired) {
            if (namespace == null) {
                throw Exception("invalid config - namespace has to be specified")
            }
            if (digest == null && keyField == null) {
                throw Exception("invalid config - digest or key-field has to be specified")
            } else if (digest != null && keyField != null) {
                throw Exception("invalid config - both digest and key-field configured. Configure only one of them.")
            }
        }
        try {
            digest?.validate()
        } catch (e: Exception) {
            throw Exception("invalid config for digest - ${e.message ?: ""}", e)
        }

        try {
            keyField?.validate()
        } catch (e: Exception) {
            throw Exception("invalid config for key-field - ${e.message ?: ""}", e)
        }

        try {
            namespace?.validate()
        } catch (e: Exception) {
            throw Exception("invalid config for namespace - ${e.message ?: ""}", e)
        }

        try {
            set?.validate()
        } catch (e: Exception) {
            throw Exception("invalid config for set - ${e.message ?: ""}", e)
        }
    }

    /**
     * Write operations may require bins and validate them against the operation; delete operations
     * must not have bins; other operation types get no bin checks.
     */
    private fun validateBinConfig(operationConfig: AerospikeOperationConfig, isBinsRequired: Boolean) {
        if (operationConfig is AerospikeWriteOperationConfig) {
            if (isBinsRequired && bins == null) {
                throw Exception("bin config missing")
            }

            try {
                bins?.validate(operationConfig)
            } catch (e: Exception) {
                throw Exception("invalid bin config - ${e.message ?: ""}", e)
            }
        } else if (operationConfig is AerospikeDeleteOperationConfig) {
            if (bins != null) {
                throw Exception("extra config - bins configured with delete operation")
            }
        }
    }
}
