/*
 * Configures the message-pack format, whose only setting is stringifyMapKeys, so validate has
 * nothing to check.
 */
package com.aerospike.connect.outbound.format

import com.fasterxml.jackson.annotation.JsonProperty

class MessagePackOutboundMessageFormatConfig(
    @JsonProperty("stringify-map-keys")
    override val stringifyMapKeys: Boolean = false,
) : OutboundMessageFormatConfig {
    override fun validate() {}

    /**
     * Any two instances compare equal whatever their stringifyMapKeys values, and hashCode depends
     * only on the class, which keeps the two consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MessagePackOutboundMessageFormatConfig) return false
        return true
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }
}
