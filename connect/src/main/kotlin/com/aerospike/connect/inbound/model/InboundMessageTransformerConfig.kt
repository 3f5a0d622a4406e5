package com.aerospike.connect.inbound.model

import com.aerospike.connect.inbound.InboundMessageTransformer
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The message transformer of an inbound source (or of the XDR proxy's custom format): its class, its
 * `params`, and whether it may return composite record operations.
 */
data class InboundMessageTransformerConfig(
    @JsonProperty("class")
    val inboundMessageTransformerClass: Class<out InboundMessageTransformer<*>>,
    @JsonProperty("params")
    val transformerConfig: Map<String, Any?>? = null,
    @JsonProperty("unsafe-composite-record-operation")
    val isUnsafeCompositeRecordOperation: Boolean = false,
)
