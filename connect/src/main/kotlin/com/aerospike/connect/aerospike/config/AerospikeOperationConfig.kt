package com.aerospike.connect.aerospike.config

import com.aerospike.client.policy.WritePolicy
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * The Aerospike operation an inbound record is written with, chosen by `type` in the configuration.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(AerospikeDeleteOperationConfig::class, name = "delete"),
    JsonSubTypes.Type(AerospikeWriteOperationConfig::class, name = "write"),
)
interface AerospikeOperationConfig {
    val ignoreErrorCodes: Set<Int>

    fun validate()

    fun toWritePolicy(globalSocketTimeout: Int, globalTotalTimeout: Int): WritePolicy
}
