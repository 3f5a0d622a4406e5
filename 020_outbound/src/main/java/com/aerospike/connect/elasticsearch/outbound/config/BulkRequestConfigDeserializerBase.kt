/*
 * Reads the next JSON tree from the parser and requires it to be an object with a string "kind"
 * field. It returns that kind node together with the same object, so a caller can choose a
 * concrete config by kind and still read or edit its entries.
 */
package com.aerospike.connect.elasticsearch.outbound.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode

object BulkRequestConfigDeserializerBase {
    fun deserialize(p: JsonParser, config: String): Pair<TextNode, ObjectNode> {
        val oc = p.codec
        val objNode: JsonNode = oc.readTree(p)
        val mutableEntries: ObjectNode
        val kindNode: TextNode

        if (objNode is ObjectNode) {
            val kind = objNode["kind"]
            // A missing field gives null here, so the message then shows null for both the value
            // and its class.
            if (kind !is TextNode) {
                throw IllegalArgumentException("invalid required string field 'kind' for '$config'. $kind is ${kind?.javaClass}")
            }

            kindNode = kind
            mutableEntries = objNode
        } else {
            throw Exception("invalid $config config")
        }

        return Pair(kindNode, mutableEntries)
    }
}
