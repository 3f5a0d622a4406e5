/*
 * Describes where a value comes from, as a FieldSource read by a custom deserializer, and which
 * named field to use for some sources. Validate checks that field-name is present exactly when the
 * source needs it.
 */
package com.aerospike.connect.inbound.config

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

data class FieldConfig(
    @param:JsonProperty(
        value = "source",
        required = true
    )
    @param:JsonDeserialize(using = FieldSourceDeserializer::class)
    val source: FieldSource,

    @param:JsonProperty("field-name")
    val fieldName: String? = null
) {
    fun validate() {
        if (source == FieldSource.KEY_FIELD || source == FieldSource.VALUE_FIELD) {
            if (fieldName == null) {
                throw Exception("missing required field field-name")
            }
        } else if (source == FieldSource.KEY || source == FieldSource.VALUE) {
            if (fieldName != null) {
                throw Exception("extra field field-name=$fieldName")
            }
        }
    }
}
