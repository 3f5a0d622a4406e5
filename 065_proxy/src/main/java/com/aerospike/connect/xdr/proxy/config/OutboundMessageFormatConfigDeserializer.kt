/*
 * Turns the "message-transformer" value into an outbound message format. A JSON object is bound as
 * a transformer config and wrapped in an XdrProxyCustomTransformerConfig. A null tree falls back
 * to a default XdrOutboundMessageFormatConfig, and any other shape, such as a string or array,
 * throws.
 */
package com.aerospike.connect.xdr.proxy.config

import com.aerospike.connect.inbound.model.InboundMessageTransformerConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.XdrOutboundMessageFormatConfig
import com.aerospike.connect.xdr.proxy.formatter.XdrProxyCustomTransformerConfig
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.ObjectNode

class OutboundMessageFormatConfigDeserializer : StdDeserializer<OutboundMessageFormatConfig>(OutboundMessageFormatConfig::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): OutboundMessageFormatConfig {
        val oc: ObjectCodec = p.codec
        // Declared nullable so that a missing tree maps to the default format instead of failing.
        val node: JsonNode? = oc.readTree(p)

        return if (node == null) {
            XdrOutboundMessageFormatConfig()
        } else when (node) {
            is ObjectNode -> {
                // The object node is bound through the same codec, so transformer fields follow
                // the mapper's rules.
                val transformerConfig = oc.readValue(node.traverse(), InboundMessageTransformerConfig::class.java)
                XdrProxyCustomTransformerConfig(transformerConfig)
            }
            else -> {
                throw Exception("illegal \"message-transformer\" config")
            }
        }
    }
}
