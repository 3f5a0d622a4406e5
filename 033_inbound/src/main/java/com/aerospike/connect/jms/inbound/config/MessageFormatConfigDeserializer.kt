/*
 * Reads a JSON object, uses its text 'format' field to pick a config class through
 * JmsMessageFormat.findConfigClass, then removes that field and binds the rest of the object to
 * the chosen class.
 */
package com.aerospike.connect.jms.inbound.config

import com.aerospike.connect.jms.inbound.JmsMessageFormat
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.TreeNode
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode

/**
 * Deserializes the subclass of [MessageFormatConfig] based on the value of the 'format' property.
 */
class MessageFormatConfigDeserializer : StdDeserializer<MessageFormatConfig>(MessageFormatConfig::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): MessageFormatConfig {
        val oc = p.codec
        val node: TreeNode = oc.readTree(p)
        // An array or scalar fails here, before any format lookup.
        val objectNode = node as? ObjectNode ?: throw Exception("unknown message format config")
        // A missing 'format' key and a non-text value such as a number both fail this cast.
        val formatField = objectNode.get("format") as? TextNode ?: throw Exception("format should be a text field")
        val format = formatField.asText()
        val configClass = JmsMessageFormat.findConfigClass(format)

        return (oc as ObjectMapper).run {
            // The target class therefore never sees the 'format' key.
            objectNode.remove("format")
            readValue(
                treeAsTokens(
                    objectNode
                ),
                configClass
            ) as MessageFormatConfig
        }
    }
}
