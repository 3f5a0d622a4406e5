/*
 * Default type Jackson builds when the mode property is absent or names no known subtype, which
 * the deserializers then reject.
 */
package com.aerospike.connect.outbound.format

import com.fasterxml.jackson.annotation.JsonProperty

class MissingTypeIdFormatConfig(
    @JsonProperty("stringify-map-keys")
    override val stringifyMapKeys: Boolean = false,
) : OutboundMessageFormatConfig {
    override fun validate() {}
}
