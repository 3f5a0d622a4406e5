/*
 * Handles format configs that bind to the default MissingTypeIdFormatConfig, which happens when
 * the mode is absent or unknown. A bare string is wrapped into an object whose type-id property
 * holds that text, and "msgpack" becomes "message-pack". The object is then passed to the separate
 * mapper for subtype binding. If the result still falls back to the default type, the name matched
 * no subtype and deserialization fails.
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

class MissingTypeIdFormatConfigDeserializer(
    private val idPropertyName: String,
    private val mapper: ObjectMapper
) : StdDeserializer<OutboundMessageFormatConfig>(
    OutboundMessageFormatConfig::class.java
) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): OutboundMessageFormatConfig {
        val oc: ObjectCodec = p.codec
        val providedNode: JsonNode = oc.readTree(p)
        val node: ObjectNode
        // For example, with property "mode", the string "json" becomes {"mode": "json"}.
        if (providedNode is TextNode) {
            node = (oc.createObjectNode() as ObjectNode).put(idPropertyName, providedNode.textValue())
        } else {
            // Objects are rejected because any object reaching this path carries no usable type
            // id.
            throw Exception("invalid message format configuration")
        }

        val configNode: ObjectNode
        // add name of format to this node, mapping the "msgpack" alias to "message-pack"
        configNode = node.put(
            idPropertyName,
            if (node.get(idPropertyName).asText() == "msgpack") "message-pack" else node.get(idPropertyName).asText()
        )

        // The mapper lacks the module that registers these deserializers, so binding follows the
        // plain subtype annotations and cannot re-enter this class.
        val formatConfig: OutboundMessageFormatConfig = mapper.readValue(
                mapper.treeAsTokens(configNode),
                OutboundMessageFormatConfig::class.java)

        // Only the default type lands here, meaning the name is unknown.
        if (formatConfig is MissingTypeIdFormatConfig) {
            throw Exception("invalid message format configuration ${node.get(idPropertyName)}")
        }
        return formatConfig
    }
}
