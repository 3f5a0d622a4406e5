/*
 * Declares a key-field setting whose JSON "mode" property picks the subtype: "static" selects
 * StaticKeyFieldConfig and "dynamic" selects DynamicKeyFieldConfig.
 */
package com.aerospike.connect.kafka.inbound.config

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "mode")
@JsonSubTypes(JsonSubTypes.Type(value = StaticKeyFieldConfig::class, name = "static"),
        JsonSubTypes.Type(value = DynamicKeyFieldConfig::class, name = "dynamic"))
interface KeyFieldConfig {
    fun validate()
}
