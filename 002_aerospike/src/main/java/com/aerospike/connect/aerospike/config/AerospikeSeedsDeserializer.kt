/*
 * Reads the seeds setting, which must be a JSON array, and builds a map from host name to seed
 * config. String entries get a default config. Object entries are read as host-to-config maps and
 * merged in. Any other entry, or a non-array value, stops parsing with an exception.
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

class AerospikeSeedsDeserializer : StdDeserializer<Map<String, AerospikeClientSeedConfig>> (Map::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Map<String, AerospikeClientSeedConfig> {
        val oc = p.codec
        val seeds = mutableMapOf<String, AerospikeClientSeedConfig>()

        val node: JsonNode = oc.readTree(p)
        // Only a top-level array is accepted; a single string or object falls through to the error
        // below.
        if (node is ArrayNode) {
            node.forEach {
                when (it) {
                    is TextNode -> {
                        val hostname = it.asText()
                        // A bare host name gets a config with every field at its default, and a
                        // repeated name replaces the earlier entry.
                        seeds[hostname] = AerospikeClientSeedConfig()
                    }
                    is ObjectNode -> {
                        // The cast requires the parser's codec to be an ObjectMapper, which the
                        // tree-to-map read below depends on.
                        val om = oc as ObjectMapper
                        val extraSeeds = om.readValue<Map<String, AerospikeClientSeedConfig>>(
                                om.treeAsTokens(it),
                                AerospikeSeedsDeserializerDeserializeClosure1x1())
                        // Later entries win on key clashes: for ["a", {"a": {...}}] the object's
                        // config replaces the default one stored for "a".
                        seeds.putAll(extraSeeds)
                    }
                    else -> {
                        throw Exception("seed should be a host name or a map/dictionary of {port, tls-name}")
                    }
                }
            }
            return seeds
        } else {
            throw Exception("seeds should be a list")
        }
    }
}
