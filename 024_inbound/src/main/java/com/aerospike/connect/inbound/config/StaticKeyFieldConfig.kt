/*
 * A key-field configuration that holds one required fixed string, bound by Jackson from the JSON
 * property value; validating it does nothing.
 */
package com.aerospike.connect.inbound.config

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class StaticKeyFieldConfig @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
    @JsonProperty(required = true)
    val value: String
) : KeyFieldConfig {

    override fun validate() {
        // No validation required.
    }
}
