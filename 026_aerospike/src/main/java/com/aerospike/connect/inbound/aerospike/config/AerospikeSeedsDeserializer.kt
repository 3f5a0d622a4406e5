/*
 * Turns a seeds list into a map from host name to seed settings. Each element is either a bare
 * host name, which gets the default settings, or an object that maps host names to port and
 * tls-name settings. Any other element, or a value that is not a list, raises an exception.
 */
package com.aerospike.connect.inbound.aerospike.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode

class AerospikeSeedsDeserializer : StdDeserializer<Map<String, AerospikeClientSeedConfig>>(Map::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Map<String, AerospikeClientSeedConfig> {
        val oc: ObjectCodec = p.codec
        val seeds = mutableMapOf<String, AerospikeClientSeedConfig>()

        // The whole value is read as a tree so that each element's shape can be checked before it
        // is mapped.
        val node = oc.readTree<JsonNode>(p)
        if (node is ArrayNode) {
            for (it in node) {
                if (it is TextNode) {
                    // A bare node1 becomes node1 on port 3000 with no TLS name.
                    seeds[it.asText()] = AerospikeClientSeedConfig()
                } else if (it is ObjectNode) {
                    // This cast requires the parser's codec to be an ObjectMapper.
                    val mapper = oc as ObjectMapper
                    val o = mapper.readValue(
                        mapper.treeAsTokens(it),
                        object : TypeReference<Map<String, AerospikeClientSeedConfig>>() {}
                    )
                    // Later entries overwrite earlier ones for the same host, so [h, {h: {port:
                    // 4000}}] leaves h on port 4000.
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
