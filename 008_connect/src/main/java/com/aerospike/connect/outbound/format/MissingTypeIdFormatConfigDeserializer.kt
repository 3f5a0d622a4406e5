/*
 * Handles a format given as a bare string, such as "json", for the base format type. It wraps the
 * string in an object whose only field is the type-id property, then re-reads that object as the
 * polymorphic base type with an inner mapper. Any non-string input, or a name that still resolves
 * to the fallback type, raises an exception.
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
    private val mapper: ObjectMapper,
) : StdDeserializer<OutboundMessageFormatConfig>(OutboundMessageFormatConfig::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): OutboundMessageFormatConfig {
        val oc: ObjectCodec = p.codec
        val providedNode: JsonNode = oc.readTree(p)

        val providedObject: ObjectNode

        // Only a bare string is accepted here, and "msgpack" is rewritten, so it becomes
        // {"mode":"message-pack"} while "avro" stays {"mode":"avro"}.
        if (providedNode is TextNode) {
            providedObject = (oc.createObjectNode() as ObjectNode).put(
                idPropertyName,
                when(val formatString = providedNode.textValue()) {
                    "msgpack" -> "message-pack" // alias
                    else -> formatString
                },
            )
        } else {
            throw Exception("invalid message format configuration")
        }

        // Parse the provided config node into a format config
        val parsedFormatConfig = mapper.readValue(mapper.treeAsTokens(providedObject), OutboundMessageFormatConfig::class.java)

        // An unknown name such as "yaml" falls back to the default implementation, and the error
        // quotes the node stored under the type-id property.
        if (parsedFormatConfig is MissingTypeIdFormatConfig) {
            throw Exception("invalid message format configuration ${providedObject[idPropertyName]}")
        }

        return parsedFormatConfig
    }
}
