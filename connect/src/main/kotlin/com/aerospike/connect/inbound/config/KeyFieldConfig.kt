package com.aerospike.connect.inbound.config

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Where a namespace, set or TTL comes from: a `static` value, or a `dynamic` field of the message.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "mode")
@JsonSubTypes(
    JsonSubTypes.Type(StaticKeyFieldConfig::class, name = "static"),
    JsonSubTypes.Type(DynamicKeyFieldConfig::class, name = "dynamic"),
)
interface KeyFieldConfig {
    fun validate()
}
