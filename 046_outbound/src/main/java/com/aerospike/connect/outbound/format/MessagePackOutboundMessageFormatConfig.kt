/*
 * Configures the message-pack format, whose only setting is stringifyMapKeys. Its validation
 * always passes.
 */
package com.aerospike.connect.outbound.format

import com.fasterxml.jackson.annotation.JsonProperty

class MessagePackOutboundMessageFormatConfig(
    @JsonProperty(value = "stringify-map-keys", required = false)
    override val stringifyMapKeys: Boolean = true
) : OutboundMessageFormatConfig {

    override fun validate(isBatchingEnabled: Boolean) = Unit

    /**
     * Equality ignores stringifyMapKeys, so any two instances compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is MessagePackOutboundMessageFormatConfig) {
            return false
        }
        return true
    }

    /**
     * Consistent with equals: every instance hashes to its class's hash.
     */
    override fun hashCode(): Int {
        return javaClass.hashCode()
    }
}
