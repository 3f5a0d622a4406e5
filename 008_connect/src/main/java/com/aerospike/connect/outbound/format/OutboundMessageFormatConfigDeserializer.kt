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
 * Deserializes one concrete format class, and the module provider registers one instance per
 * subtype. A bare string becomes an object holding only the type-id property, while an object
 * passes through unchanged. The node is then re-read by the inner mapper as formatConfigClass.
 * Unlike the fallback deserializer, it accepts objects and applies no "msgpack" alias.
 */
class OutboundMessageFormatConfigDeserializer(
    private val formatConfigClass: Class<OutboundMessageFormatConfig>,
    private val idPropertyName: String,
    private val mapper: ObjectMapper,
) : StdDeserializer<OutboundMessageFormatConfig>(OutboundMessageFormatConfig::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): OutboundMessageFormatConfig {
        val oc: ObjectCodec = p.codec
        val providedNode: JsonNode = oc.readTree(p)

        val providedObject: ObjectNode

        // A string such as "avro" becomes {"mode":"avro"}, so the subtype is built with only its
        // defaults.
        if (providedNode is TextNode) {
            providedObject = (oc.createObjectNode() as ObjectNode).put(idPropertyName, providedNode.textValue())
        } else if (providedNode is ObjectNode) {
            providedObject = providedNode
        } else {
            // Numbers, arrays and other non-object, non-string nodes are rejected.
            throw Exception("invalid message format configuration")
        }

        // Parse the provided config node into an instance of the configured format class
        val parsedFormatConfig = mapper.readValue(mapper.treeAsTokens(providedObject), formatConfigClass)

        // Rejects a result of the fallback type, and the message quotes the node found under the
        // type-id property.
        if (parsedFormatConfig is MissingTypeIdFormatConfig) {
            throw Exception("invalid message format configuration ${providedObject.get(idPropertyName)}")
        }

        return parsedFormatConfig
    }
}
