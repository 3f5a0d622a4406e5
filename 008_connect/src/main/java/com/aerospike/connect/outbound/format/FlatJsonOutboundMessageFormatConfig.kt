/*
 * Flat JSON format config that requires metadata-key when bound from JSON; validate accepts every
 * instance, as it checks nothing.
 */
package com.aerospike.connect.outbound.format

import com.fasterxml.jackson.annotation.JsonProperty

data class FlatJsonOutboundMessageFormatConfig(
    @JsonProperty("metadata-key", required = true) val metadataKey: String,
    @JsonProperty("stringify-map-keys") override val stringifyMapKeys: Boolean = false,
) : OutboundMessageFormatConfig {
    override fun validate() {

    }
}
