/*
 * Deserializer registered for each concrete format class. It accepts a bare name string, which it
 * expands into an object holding the type-id property, or an object, used as is. Any other node
 * kind is rejected. The node is bound to the configured class through the inner mapper, and a
 * result of the default type is refused.
 */
package com.aerospike.connect.outbound.format

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode

/**
 * The concrete subtype this instance was registered for.
 */
class OutboundMessageFormatConfigDeserializer(
    private val formatConfigClass: Class<OutboundMessageFormatConfig>,
    private val idPropertyName: String,
    private val mapper: ObjectMapper
) : StdDeserializer<OutboundMessageFormatConfig>(OutboundMessageFormatConfig::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): OutboundMessageFormatConfig {
        val oc: ObjectCodec = p.codec
        val providedNode: JsonNode = oc.readTree(p)
        // For example, "avro" becomes {"mode": "avro"}. Unlike the default-type path, "msgpack" is
        // not rewritten here.
        val node: ObjectNode = when (providedNode) {
            is TextNode -> (oc.createObjectNode() as ObjectNode).put(idPropertyName, providedNode.textValue())
            is ObjectNode -> providedNode
            else -> {
                throw Exception("invalid message format configuration")
            }
        }

        // The inner mapper lacks these custom deserializers, so this call cannot recurse into this
        // class.
        val formatConfig: OutboundMessageFormatConfig = mapper.readValue(
            mapper.treeAsTokens(node),
            formatConfigClass
        )

        // Reached only when the type id named no known subtype.
        if (formatConfig is MissingTypeIdFormatConfig) {
            throw Exception("invalid message format configuration ${node.get(idPropertyName)}")
        }
        return formatConfig
    }
}
