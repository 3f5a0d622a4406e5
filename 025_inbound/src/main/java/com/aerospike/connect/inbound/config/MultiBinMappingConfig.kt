/*
 * Configures a record's bins from all value fields, all key fields, and a map of entries each
 * checked as a FieldConfig.
 */
package com.aerospike.connect.inbound.config

import com.aerospike.connect.aerospike.config.AerospikeOperationConfig
import com.aerospike.connect.aerospike.config.AerospikeWriteOperationConfig
import com.fasterxml.jackson.annotation.JsonProperty

data class MultiBinMappingConfig(
    @JsonProperty("all-value-fields")
    val allValueFields : Boolean = false,

    @JsonProperty("all-key-fields")
    val allKeyFields : Boolean = false,

    val map : Map<String, FieldConfig> = emptyMap()
) : BinMappingConfig {

    /**
     * Only write operations require a bin source; any other operation may leave both flags false
     * and the map empty.
     */
    override fun validate(operationConfig: AerospikeOperationConfig) {
        if (operationConfig is AerospikeWriteOperationConfig) {
            if (!allValueFields && !allKeyFields && map.isEmpty()) {
                throw Exception("no bins configured")
            }
        }

        // Entries are checked in map order, and the first failure ends the loop, e.g. "invalid bin
        // config b1 - missing required field field-name".
        map.forEach {
            try {
                it.value.validate()
            } catch (e: Exception) {
                // Only the inner message is carried over; the original exception is not attached
                // as the cause.
                throw Exception("invalid bin config ${it.key} - ${e.message ?: ""}")
            }
        }
    }
}
