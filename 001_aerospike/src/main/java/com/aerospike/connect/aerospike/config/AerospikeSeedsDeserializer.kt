/*
 * Reads a seeds list whose entries are either plain host names or objects, and merges them into
 * one map keyed by host. A text entry gets a default AerospikeClientSeedConfig. An object entry is
 * re-read through the codec into a map and merged in. Any other entry shape, or a node that is not
 * a list, throws.
 */
package com.aerospike.connect.aerospike.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode

class AerospikeSeedsDeserializer : StdDeserializer<Map<String, AerospikeClientSeedConfig>>(Map::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Map<String, AerospikeClientSeedConfig> {
        val oc = p.codec
        val seeds = mutableMapOf<String, AerospikeClientSeedConfig>()

        val node: JsonNode = oc.readTree(p)

        if (node is ArrayNode) {
            node.forEach {
                if (it is TextNode) {
                    // A repeated host overwrites the earlier entry, so the last occurrence wins.
                    seeds[it.asText()] = AerospikeClientSeedConfig()
                } else if (it is ObjectNode) {
                    // The cast requires the parser's codec to be an ObjectMapper; with any other
                    // codec it throws ClassCastException.
                    val om = oc as ObjectMapper
                    val o: Map<String, AerospikeClientSeedConfig> =
                            om.readValue(om.treeAsTokens(it), AerospikeSeedsDeserializerDeserializeClosure1x1())

                    // putAll replaces hosts already present, so ["a", {"a": {...}}] keeps the
                    // object's config for a.
                    seeds.putAll(o)
                } else {
                    throw Exception("seed should be a host name or a map/dictionary of {port, tls-name}")
                }
            }
        } else {
            throw Exception("seeds should be a list")
        }

        return seeds
    }
}
