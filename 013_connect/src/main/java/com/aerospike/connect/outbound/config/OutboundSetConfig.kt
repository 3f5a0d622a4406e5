/*
 * Holds one set's outbound dispatch settings, read from the JSON keys "bin-transforms", "routing"
 * and "format", and checks them before use. validate rejects a section in which all three are
 * absent and otherwise validates each part that is present.
 */
package com.aerospike.connect.outbound.config

import com.aerospike.connect.outbound.converter.BinTransformConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.router.RoutingConfig
import com.fasterxml.jackson.annotation.JsonProperty

data class OutboundSetConfig(
    @JsonProperty("bin-transforms")
    override val binTransforms: BinTransformConfig? = null,
    override val routing: RoutingConfig? = null,
    @JsonProperty("format")
    override val messageFormat: OutboundMessageFormatConfig? = null
) : OutboundDispatchConfig {
    override fun validate() {
        // One non-null part is enough to pass; the parts that are absent are skipped by the safe
        // calls below and are not errors.
        if (binTransforms == null && routing == null && messageFormat == null) {
            throw Exception("empty configuration section")
        }
        binTransforms?.validate()
        routing?.validate()
        messageFormat?.validate()
    }
}
