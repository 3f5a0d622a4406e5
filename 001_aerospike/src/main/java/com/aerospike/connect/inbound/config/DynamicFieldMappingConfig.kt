/*
 * A field mapping set by a required field-name property; validate accepts any value.
 */
package com.aerospike.connect.inbound.config

import com.fasterxml.jackson.annotation.JsonProperty

data class DynamicFieldMappingConfig(
    @JsonProperty("field-name", required = true)
    val fieldName: String
) : FieldMappingConfig {
    override fun validate() {}
}
