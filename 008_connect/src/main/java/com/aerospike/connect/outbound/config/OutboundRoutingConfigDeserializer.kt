/*
 * Turns a routing JSON value that has no subtype key into a concrete RoutingConfig. It adds the
 * key-value pair it was built with to the tree, then reads the tree back through a separate
 * mapper.
 */
package com.aerospike.connect.outbound.config

import com.aerospike.connect.outbound.router.RoutingConfig
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Deserialize routing config by adding type property which is missing in json
 */
class OutboundRoutingConfigDeserializer<T : RoutingConfig>(
    private val routingConfigClass: Class<T>,
    private val propertyName: String,
    private val propertyValue: String,
    private val mapper: ObjectMapper
) : StdDeserializer<T>(routingConfigClass) {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): T {
        val oc: ObjectCodec = p.codec
        val objNode = oc.readTree<JsonNode>(p)
        // A JSON null becomes an empty object, so a route written as null still deserializes. Any
        // other non-object, such as a string or an array, is rejected.
        val node = (when (objNode) {
            is NullNode -> oc.createObjectNode()
            is ObjectNode -> objNode
            else -> throw Exception("unknown routing config")
        } as ObjectNode).also { it.put("type", "topic") }
            .also { it.put(propertyName, propertyValue) }
        // ObjectNode.put replaces existing keys, so a "type" or propertyName given in the JSON is
        // overwritten. If propertyName is itself "type", the second put replaces "topic", e.g.
        // type becomes "bin".
        return mapper.readValue(mapper.treeAsTokens(node), routingConfigClass)
    }
}
