package com.aerospike.connect.outbound.config

import com.aerospike.connect.outbound.converter.BinTransformConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.transformer.CustomOutboundRecordTransformerConfig
import com.fasterxml.jackson.annotation.JsonProperty

class DefaultXdrExchangeProcessingConfig(

    @JsonProperty("bin-transforms")
    override val binTransforms: BinTransformConfig? = null,

    override val routing: RoutingConfig? = null,

    @JsonProperty("format")
    override val messageFormat: OutboundMessageFormatConfig? = null,

    @JsonProperty("custom-transformer")
    override val customTransformer: CustomOutboundRecordTransformerConfig? = null,

    override val namespaces: Map<String, DefaultXdrExchangeNamespaceConfig> = emptyMap(),

    ) : BaseXdrExchangeProcessingConfig(
    binTransforms, routing, messageFormat, customTransformer, namespaces
) {

    init {
        fixParentForChildren()
    }
}
