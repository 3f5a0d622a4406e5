/*
 * Maps a record to one bin drawn from a single source. It checks that field-name appears exactly
 * for the sources that need it and is absent for KEY and VALUE.
 */
package com.aerospike.connect.kafka.inbound.config

import com.aerospike.connect.inbound.aerospike.config.AerospikeOperationConfig
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

data class SingleBinMappingConfig(
        @JsonProperty(value = "source", required = true)
        @JsonDeserialize(using = FieldSourceDeserializer::class)
        val source: FieldSource,
        @JsonProperty(value = "field-name")
        val fieldName: String? = null
): BinMappingConfig {
    override fun validate(operationConfig: AerospikeOperationConfig) {
        // KEY_FIELD and VALUE_FIELD require field-name, and KEY and VALUE forbid it, reporting the
        // stray value. Any other source passes whether or not field-name is set.
        if (source == FieldSource.KEY_FIELD ||
                source == FieldSource.VALUE_FIELD) {

            if (fieldName == null) {
                throw Exception("missing required field field-name")
            }
        }
        else if (source == FieldSource.KEY ||
                source == FieldSource.VALUE) {

            if (fieldName != null) {
                throw Exception("extra field field-name=$fieldName")
            }
        }
    }
}
