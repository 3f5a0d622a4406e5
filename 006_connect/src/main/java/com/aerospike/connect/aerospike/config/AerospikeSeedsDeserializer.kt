/*
 * Parses the seeds setting into a map from host name to per-seed settings. The JSON must be an
 * array, and each element is either a bare host string or an object that maps host names to {port,
 * tls-name}. A bare string gets default settings, and an object is read again through the
 * ObjectMapper. Entries are merged in list order, so a host that is listed twice keeps its last
 * settings.
 */
package com.aerospike.connect.aerospike.config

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

class AerospikeSeedsDeserializer
    : StdDeserializer<Map<String, AerospikeClientSeedConfig>>(Map::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Map<String, AerospikeClientSeedConfig> {
        val oc: ObjectCodec = p.codec
        val result = mutableMapOf<String, AerospikeClientSeedConfig>()
        val node: JsonNode = oc.readTree(p)
        if (node is ArrayNode) {
            for (seedNode in node) {
                if (seedNode is TextNode) {
                    // For example, "node1" maps to port 3000 with a null tlsName.
                    result[seedNode.asText()] = AerospikeClientSeedConfig()
                } else if (seedNode is ObjectNode) {
                    // The codec is cast to ObjectMapper to get readValue with a TypeReference, so
                    // a codec of any other type fails here with ClassCastException.
                    val seedMap: Map<String, AerospikeClientSeedConfig> = (oc as ObjectMapper).readValue(
                        oc.treeAsTokens(seedNode),
                        object : TypeReference<Map<String, AerospikeClientSeedConfig>>() {}
                    )
                    result.putAll(seedMap)
                } else {
                    throw Exception("seed should be a host name or a map/dictionary of {port, tls-name}")
                }
            }
        } else {
            // An empty array passes and yields an empty map, but a top-level string or object is
            // rejected.
            throw Exception("seeds should be a list")
        }
        return result
    }
}
