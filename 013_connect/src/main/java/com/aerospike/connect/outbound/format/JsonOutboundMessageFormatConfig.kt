/*
 * A JSON format config whose only setting is stringify-map-keys; @JvmOverloads also gives it a
 * no-argument constructor.
 */
package com.aerospike.connect.outbound.format

import com.fasterxml.jackson.annotation.JsonProperty

class JsonOutboundMessageFormatConfig @JvmOverloads constructor(
    @JsonProperty("stringify-map-keys") override val stringifyMapKeys: Boolean = false
) : OutboundMessageFormatConfig {

    override fun validate() {}

    /**
     * Any two instances compare equal whatever their stringifyMapKeys, and hashCode depends only
     * on the class.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JsonOutboundMessageFormatConfig) return false
        return true
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }
}
