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
 * Injects a key-value pair into the configuration prior to passing it to the
 * jackson deserialization machinery, allowing freely defined formats to be parsed.
 *
 * This deserializer is therefore tied to a routing "type" (given by [propertyName] and
 * [propertyValue]), and always marks the config with the "topic" type.
 */
class OutboundRoutingConfigDeserializer<T: RoutingConfig> (
    private val routingConfigClass: Class<T>,
    private val propertyName: String,
    private val propertyValue: String,
    private val mapper: ObjectMapper)
    : StdDeserializer<T>(routingConfigClass) {

    /**
     * Reads the section as a tree so the type properties can be added before the typed bind.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): T {
        val oc: ObjectCodec = p.codec
        val objNode: JsonNode = oc.readTree(p)

        // An empty (null) section is treated as an empty object
        val node: ObjectNode = when (objNode) {
            is NullNode -> oc.createObjectNode() as ObjectNode
            is ObjectNode -> objNode
            else -> throw Exception("unknown path routing config")
        }
        // Any value the user gave for these keys is overwritten. If propertyName is also "type",
        // the second put wins.
        node.put(propertyName, propertyValue)
        node.put("type", "topic")

        // Must use a mapper without this deserializer for routingConfigClass, or readValue would
        // call back into it without end.
        return mapper.readValue(mapper.treeAsTokens(node), routingConfigClass)
    }
}
