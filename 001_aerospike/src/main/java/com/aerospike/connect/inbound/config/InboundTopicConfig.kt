/*
 * Contract for topic configs that expose an inbound message transformer configuration.
 */
package com.aerospike.connect.inbound.config

import com.aerospike.connect.inbound.model.InboundMessageTransformerConfig

interface InboundTopicConfig {
    val inboundMessageTransformerConfig: InboundMessageTransformerConfig
}
