/*
 * Picks the concrete operation settings from a type property, and each implementation checks its
 * own fields in validate.
 */
package com.aerospike.connect.inbound.aerospike.config

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * For example, an object with type write becomes AerospikeWriteOperationConfig, and an unknown
 * type fails to deserialize.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(AerospikeDeleteOperationConfig::class, name = "delete"),
    JsonSubTypes.Type(AerospikeWriteOperationConfig::class, name = "write")
)
interface AerospikeOperationConfig {
    fun validate()
}
