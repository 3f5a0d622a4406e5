/*
 * Holds one set's outbound settings: optional bin transforms, routing and message format, read
 * from the JSON keys "bin-transforms", "routing" and "format". validate rejects a section where
 * all three are absent, then validates each part that is present.
 */
package com.aerospike.connect.outbound.config

import com.aerospike.connect.outbound.converter.BinTransformConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.router.RoutingConfig
import com.fasterxml.jackson.annotation.JsonProperty

data class OutboundSetSection (
    @JsonProperty("bin-transforms")
    val binTransforms: BinTransformConfig? = null,

    val routing: RoutingConfig? = null,

    @JsonProperty("format")
    val messageFormat: OutboundMessageFormatConfig? = null

) {
    fun validate() {
        if (binTransforms == null && routing == null && messageFormat == null) {
            throw Exception("empty configuration section")
        }
        binTransforms?.validate()
        routing?.validate()
        messageFormat?.validate()
    }
}
