package com.aerospike.connect.outbound.format

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Default format config when no mode is specified
 */
class MissingTypeIdFormatConfig(
    @JsonProperty(value = "stringify-map-keys", required = false)
    override val stringifyMapKeys: Boolean = true
) : OutboundMessageFormatConfig {

    /**
     * Nothing to check; both format deserializers reject a result of this type.
     */
    override fun validate(isBatchingEnabled: Boolean) = Unit
}
