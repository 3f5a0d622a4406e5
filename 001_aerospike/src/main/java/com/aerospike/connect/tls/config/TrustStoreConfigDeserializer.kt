/*
 * Jackson deserializer that lets a trust store setting be either the string "default", returned as
 * null, or a JSON object read into a KeyStoreConfig through the parser's codec. Any other text, or
 * any other node type such as a number or an array, throws Exception with the same help message.
 */
package com.aerospike.connect.tls.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode

class TrustStoreConfigDeserializer :
    StdDeserializer<KeyStoreConfig?>(Map::class.java) {

    override fun deserialize(
        p: JsonParser,
        ctxt: DeserializationContext
    ): KeyStoreConfig? {
        val oc = p.codec
        val help = "trust store config invalid - should be \"default\" or key store config"
        val node = oc.readTree<JsonNode>(p)

        return when (node) {
            is ObjectNode -> {
                (oc as ObjectMapper).readValue(
                    oc.treeAsTokens(node),
                    KeyStoreConfig::class.java
                )
            }
            is TextNode -> {
                if (node.asText() == "default") {
                    null
                } else {
                    throw Exception(help)
                }
            }
            else -> {
                throw Exception(help)
            }
        }
    }
}
