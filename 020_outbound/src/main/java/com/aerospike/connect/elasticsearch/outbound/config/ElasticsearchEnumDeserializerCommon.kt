/*
 * Reads one JSON value and passes a normalised string to an Elasticsearch enum parser, so an
 * option can be written as text or as a boolean.
 */
package com.aerospike.connect.elasticsearch.outbound.config

import co.elastic.clients.json.JsonEnum
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.BooleanNode
import com.fasterxml.jackson.databind.node.TextNode

object ElasticsearchEnumDeserializerCommon {

    fun <T : JsonEnum> deserialize(p: JsonParser, deserializer: JsonEnum.Deserializer<T>, config: String): T {
        val oc = p.codec
        val refreshNode = oc.readTree<JsonNode>(p)
        // Text and booleans both end up as strings, lowercased with hyphens turned into
        // underscores, so "Wait-For" becomes "wait_for" and true becomes "true". Any other node
        // type throws, and the message names the config.
        val value = when (refreshNode) {
            is TextNode -> refreshNode.textValue()
            is BooleanNode -> refreshNode.booleanValue().toString()
            else -> throw Exception("unknown $config config")
        }.lowercase().replace("-", "_")
        return deserializer.parse(value)
    }
}
