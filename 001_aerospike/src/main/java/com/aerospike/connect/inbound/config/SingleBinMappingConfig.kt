/*
 * Lets a whole bin mapping be a single field config, read by delegating deserialization to
 * FieldConfig; validation forwards to that field and ignores the operation.
 */
package com.aerospike.connect.inbound.config

import com.aerospike.connect.aerospike.config.AerospikeOperationConfig
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonUnwrapped

data class SingleBinMappingConfig @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
    @JsonUnwrapped
    val fieldConfig: FieldConfig
) : BinMappingConfig {
    override fun validate(operationConfig: AerospikeOperationConfig) {
        return fieldConfig.validate()
    }
}
