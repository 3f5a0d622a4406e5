/*
 * Describes how a Kafka record maps onto an Aerospike record: bins, key field, namespace, and an
 * optional set and ttl. validate checks the bins block against the operation type, then checks
 * each part in turn. Each failure is rethrown with the name of the failing part and keeps the
 * caught exception as its cause.
 */
package com.aerospike.connect.kafka.inbound.config

import com.aerospike.connect.inbound.aerospike.config.AerospikeDeleteOperationConfig
import com.aerospike.connect.inbound.aerospike.config.AerospikeOperationConfig
import com.aerospike.connect.inbound.aerospike.config.AerospikeWriteOperationConfig
import com.aerospike.connect.inbound.aerospike.parser.TtlParser
import com.fasterxml.jackson.annotation.JsonProperty

data class RecordMappingConfig(
        val bins: BinMappingConfig? = null,
        @JsonProperty(value = "key-field", required = true)
        val keyField: FieldConfig,
        @JsonProperty(required = true)
        val namespace: KeyFieldConfig,
        val set: KeyFieldConfig? = null,
        val ttl: KeyFieldConfig? = null
) {

    fun validate(operationConfig: AerospikeOperationConfig) {

        // A write must have bins and validates them against the operation, a delete must have
        // none, and any other operation type skips the bins check.
        if (operationConfig is AerospikeWriteOperationConfig) {
            if (bins == null) {
                throw Exception("bin configuration missing")
            }
            else {
                bins.validate(operationConfig)
            }
        }
        else if (operationConfig is AerospikeDeleteOperationConfig) {
            if (bins != null) {
                throw Exception("extra config - bins configured with delete operation")
            }
        }

        try {
            keyField.validate()
        }
        catch (e: Exception) {
            throw Exception("invalid config for key field - ${e.message ?: ""}", e)
        }
        try {
            namespace.validate()
        }
        catch (e: Exception) {
            throw Exception("invalid config for namespace - ${e.message ?: ""}", e)
        }
        try {
            // set and ttl are optional, so a null value skips its check instead of failing.
            set?.validate()
        }
        catch (e: Exception) {
            throw Exception("invalid config for set - ${e.message ?: ""}", e)
        }
        try {
            ttl?.validate()

            // validate ttl value if static
            if (ttl is StaticKeyFieldConfig) {
                // A static ttl is parsed now, so a bad value fails validation. The parsed result
                // is discarded, and dynamic ttls are not parsed here.
                TtlParser().parse(ttl.value)
            }
        }
        catch (e: Exception) {
            throw Exception("invalid config for ttl - ${e.message ?: ""}", e)
        }
    }
}
