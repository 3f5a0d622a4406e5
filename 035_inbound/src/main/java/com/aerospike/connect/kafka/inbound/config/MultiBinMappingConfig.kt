/*
 * Maps record fields to several bins, taken from all value fields, all key fields or an explicit
 * map from bin name to FieldConfig, and checks that setup against the operation.
 */
package com.aerospike.connect.kafka.inbound.config

import com.aerospike.connect.inbound.aerospike.config.AerospikeOperationConfig
import com.aerospike.connect.inbound.aerospike.config.AerospikeWriteOperationConfig
import com.fasterxml.jackson.annotation.JsonProperty

data class MultiBinMappingConfig(
        @JsonProperty(value = "all-value-fields")
        val allValueFields: Boolean = false,
        @JsonProperty(value = "all-key-fields")
        val allKeyFields: Boolean = false,
        val map: Map<String, FieldConfig> = emptyMap()
): BinMappingConfig{
    override fun validate(operationConfig: AerospikeOperationConfig) {
        // Only a write demands at least one bin source, so a delete with nothing configured
        // passes.
        if (operationConfig is AerospikeWriteOperationConfig
                && !allValueFields
                && !allKeyFields
                && map.isEmpty()) {

            throw Exception("no bins configured")
        }
        map.forEach { entry ->

            try {
                entry.value.validate()
            }
            catch (e: Exception) {
                // Stops at the first failing entry and prefixes its bin name, for example "invalid
                // bin config age - ...". The caught exception is not chained as the cause.
                throw Exception("invalid bin config ${entry.key} - ${e.message ?: ""}")
            }
        }
    }
}
