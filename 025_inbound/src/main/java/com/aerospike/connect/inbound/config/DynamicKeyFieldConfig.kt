/*
 * Lets a FieldConfig serve as a KeyFieldConfig, built from the same JSON as a plain FieldConfig.
 */
package com.aerospike.connect.inbound.config

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonUnwrapped

/**
 * The delegating creator binds the whole JSON value to FieldConfig and then wraps it.
 */
data class DynamicKeyFieldConfig @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
    @field:JsonUnwrapped
    val fieldConfig: FieldConfig
) : KeyFieldConfig {
    /**
     * Validation passes straight through to the wrapped FieldConfig.
     */
    override fun validate() {
        fieldConfig.validate()
    }
}
