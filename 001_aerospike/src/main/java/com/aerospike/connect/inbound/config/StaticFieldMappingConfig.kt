/*
 * A field mapping holding a required value property; validate accepts any value.
 */
package com.aerospike.connect.inbound.config

import com.fasterxml.jackson.annotation.JsonProperty

data class StaticFieldMappingConfig(
    @JsonProperty(required = true)
    val value: String
) : FieldMappingConfig {
    override fun validate() {}
}
