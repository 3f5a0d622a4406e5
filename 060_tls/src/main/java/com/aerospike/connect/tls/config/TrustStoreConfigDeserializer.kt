/*
 * Turns a trust store setting into a KeyStoreConfig, or into null when the setting is the text
 * "default". An object node is read again as a full KeyStoreConfig through the parser's own
 * mapper. Any other node shape, or any other text, throws with the help message.
 */
package com.aerospike.connect.tls.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode

// Used by Jackson to deserialize trust store config
class TrustStoreConfigDeserializer : StdDeserializer<KeyStoreConfig?>(MutableMap::class.java) {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): KeyStoreConfig? {
        val oc = p.codec

        val help = "trust store config invalid - should be \"default\" or key store config"
        val node: JsonNode = oc.readTree(p)
        return when (node) {
            is ObjectNode -> {
                // The cast assumes the parser's codec is an ObjectMapper; treeAsTokens replays the
                // tree already read, so KeyStoreConfig is bound with that mapper's settings.
                val mapper: ObjectMapper = oc as ObjectMapper
                mapper.readValue(mapper.treeAsTokens(node), KeyStoreConfig::class.java)
            }

            is TextNode -> {
                // The match is exact and case-sensitive, so "Default" or " default" throws.
                if (node.asText() == "default") {
                    // Use default
                    null
                } else {
                    throw Exception(help)
                }
            }

            else -> throw Exception(help)
        }
    }
}
