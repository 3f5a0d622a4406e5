/*
 * Plain JSON format settings with only the map-key flag, and validate accepts every configuration.
 * Equality ignores stringifyMapKeys, so any two instances are equal, and hashCode agrees by
 * returning the class hash.
 */
package com.aerospike.connect.outbound.format

import com.fasterxml.jackson.annotation.JsonProperty

class JsonOutboundMessageFormatConfig(
    @JsonProperty("stringify-map-keys")
    override val stringifyMapKeys: Boolean = true
) : OutboundMessageFormatConfig {

    override fun validate(isBatchingEnabled: Boolean) {
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JsonOutboundMessageFormatConfig) return false
        return true
    }

    override fun hashCode(): Int {
        return this.javaClass.hashCode()
    }
}
