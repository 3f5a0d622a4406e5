/*
 * Deserializes one set's dispatch config from a JSON object whose only accepted key is
 * "message-transformer". That value is bound as an InboundMessageTransformerConfig and wrapped in
 * an XdrProxyCustomTransformerConfig, which becomes the message format. Any other key fails at
 * once, and an object without the key fails after the scan.
 */
package com.aerospike.connect.xdr.proxy.config

import com.aerospike.connect.inbound.model.InboundMessageTransformerConfig
import com.aerospike.connect.outbound.config.DefaultXdrExchangeDispatchConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.xdr.proxy.formatter.XdrProxyCustomTransformerConfig
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer

class DefaultXdrExchangeDispatchConfigDeserializer : StdDeserializer<DefaultXdrExchangeDispatchConfig>(DefaultXdrExchangeDispatchConfig::class.java) {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): DefaultXdrExchangeDispatchConfig {
        val node: JsonNode = p.codec.readTree(p)
        var messageFormat: OutboundMessageFormatConfig? = null

        val fieldNames = node.fieldNames()
        while (fieldNames.hasNext()) {
            // The key check is strict: for {"message-transformer": {...}, "foo": 1} the call
            // throws on "foo" even when the transformer value is valid.
            when (val fieldName = fieldNames.next()) {
                "message-transformer" -> {
                    // treeToValue binds the subtree through the same codec that read the file.
                    val transformerConfig = p.codec.treeToValue(node[fieldName], InboundMessageTransformerConfig::class.java)
                    messageFormat = XdrProxyCustomTransformerConfig(transformerConfig)
                }
                else -> throw Exception("unknown property \"$fieldName\"")
            }
        }

        // A set entry must name its transformer, so an empty object {} fails here.
        if (messageFormat == null) throw Exception("missing required property \"message-transformer\"")
        return DefaultXdrExchangeDispatchConfig(
                messageFormat = messageFormat
        )
    }
}
