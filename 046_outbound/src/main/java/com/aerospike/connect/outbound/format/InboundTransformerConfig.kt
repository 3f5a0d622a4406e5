/*
 * Marks an outbound format that also carries the configuration of an inbound message transformer.
 */
package com.aerospike.connect.outbound.format

import com.aerospike.connect.inbound.model.InboundMessageTransformerConfig

interface InboundTransformerConfig : OutboundMessageFormatConfig {
    val inboundMessageTransformerConfig: InboundMessageTransformerConfig
}
