package com.aerospike.connect.inbound.config

import com.aerospike.connect.aerospike.config.AerospikeOperationConfig
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * How the bins of a record are mapped: one field to the single (unnamed) bin, or many bins.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(SingleBinMappingConfig::class, name = "single-bin"),
    JsonSubTypes.Type(MultiBinMappingConfig::class, name = "multi-bins"),
)
interface BinMappingConfig {
    fun validate(operationConfig: AerospikeOperationConfig)
}
