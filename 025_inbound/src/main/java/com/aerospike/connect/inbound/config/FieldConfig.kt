/*
 * Describes where a value comes from: a source, plus a field name that only the two field-level
 * sources accept.
 */
package com.aerospike.connect.inbound.config

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

data class FieldConfig(
    @JsonProperty(value = "source", required = true)
    @JsonDeserialize(using = FieldSourceDeserializer::class)
    val source: FieldSource,

    @JsonProperty("field-name")
    val fieldName: String? = null
) {
    /**
     * Throws when the presence of field-name does not suit the source: KEY_FIELD without
     * field-name fails, and so does VALUE with field-name "x".
     */
    fun validate() {
        when (source) {
            FieldSource.KEY_FIELD, FieldSource.VALUE_FIELD -> {
                if (fieldName == null) {
                    throw Exception("missing required field field-name")
                }
            }

            FieldSource.KEY, FieldSource.VALUE -> {
                if (fieldName != null) {
                    throw Exception("extra field field-name=$fieldName")
                }
            }
        }
    }
}
