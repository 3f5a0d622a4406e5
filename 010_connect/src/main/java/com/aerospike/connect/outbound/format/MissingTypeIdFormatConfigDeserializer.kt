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
 * Class enables simplified configuration allowing simply specifying the format as a string rather than having to
 * specify an object with a mode property.
 */
class MissingTypeIdFormatConfigDeserializer(
    private val idPropertyName: String,
    private val mapper: ObjectMapper
) : StdDeserializer<OutboundMessageFormatConfig>(OutboundMessageFormatConfig::class.java) {
    /**
     * Only a bare string is accepted here; an object lands here when its mode is missing or
     * matches no listed subtype.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): OutboundMessageFormatConfig {
        val oc: ObjectCodec = p.codec
        val providedNode: JsonNode = oc.readTree(p)

        if (providedNode is TextNode) {
            val node = (oc.createObjectNode() as ObjectNode).put(
                idPropertyName,
                providedNode.textValue().let { if (it == "msgpack") "message-pack" else it })
            // The separate mapper dispatches on mode through the annotations alone, so an unknown
            // name yields MissingTypeIdFormatConfig instead of recursing into this deserializer.
            val formatConfig = mapper.readValue(mapper.treeAsTokens(node), OutboundMessageFormatConfig::class.java)

            // if the type was actually one which we specify in our list, then treat it as a valid type
            if (formatConfig !is MissingTypeIdFormatConfig) return formatConfig
            throw Exception("invalid message format configuration ${node.get(idPropertyName)}")
        } else {
            throw Exception("invalid message format configuration")
        }
    }
}
