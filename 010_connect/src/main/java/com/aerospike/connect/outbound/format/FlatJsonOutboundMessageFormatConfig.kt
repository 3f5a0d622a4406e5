/*
 * Flat JSON output format config; Jackson requires "metadata-key", and validate accepts any
 * values.
 */
package com.aerospike.connect.outbound.format

import com.fasterxml.jackson.annotation.JsonProperty

data class FlatJsonOutboundMessageFormatConfig(
    @JsonProperty(value = "metadata-key", required = true)
    val metadataKey: String,
    @JsonProperty(value = "stringify-map-keys")
    override val stringifyMapKeys: Boolean = false,
) : OutboundMessageFormatConfig {
    override fun validate() {
    }
}
