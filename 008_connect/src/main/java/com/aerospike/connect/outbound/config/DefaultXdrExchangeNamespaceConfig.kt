/*
 * Namespace-level settings that carry per-set dispatch configs keyed by set name. The same fields
 * go to the base class, which does the shared handling.
 */
package com.aerospike.connect.outbound.config

import com.aerospike.connect.outbound.converter.BinTransformConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.transformer.CustomOutboundRecordTransformerConfig
import com.fasterxml.jackson.annotation.JsonProperty

class DefaultXdrExchangeNamespaceConfig(
        @param:JsonProperty("bin-transforms")
        override val binTransforms: BinTransformConfig? = null,
        override val routing: RoutingConfig? = null,
        @param:JsonProperty("format")
        override val messageFormat: OutboundMessageFormatConfig? = null,
        @param:JsonProperty("custom-transformer")
        override val customTransformer: CustomOutboundRecordTransformerConfig? = null,
        override val sets: Map<String, DefaultXdrExchangeDispatchConfig> = emptyMap()
) : BaseXdrExchangeNamespaceConfig(binTransforms, routing, messageFormat, customTransformer, sets) {
    /**
     * Runs in every construction path, including Jackson's. The set map is therefore already given
     * when the base's `fixParentForChildren` is called.
     */
    init {
        fixParentForChildren()
    }
}
