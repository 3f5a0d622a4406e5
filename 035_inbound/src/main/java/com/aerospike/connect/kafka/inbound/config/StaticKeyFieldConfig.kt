/*
 * Holds a fixed key string that the config must supply; validate performs no checks.
 */
package com.aerospike.connect.kafka.inbound.config

import com.fasterxml.jackson.annotation.JsonProperty

data class StaticKeyFieldConfig(
    @JsonProperty(required = true)
    val value: String
) : KeyFieldConfig {
    override fun validate() {
    }
}
