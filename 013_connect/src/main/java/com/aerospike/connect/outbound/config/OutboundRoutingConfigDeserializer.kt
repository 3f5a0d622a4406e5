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
 * Jackson deserializer for a RoutingConfig subtype that forces one given property and a "type" of
 * "topic" into the JSON before mapping it.
 */
class OutboundRoutingConfigDeserializer<T: RoutingConfig>(
    private val routingConfigClass: Class<T>,
    private val propertyName: String,
    private val propertyValue: String,
    private val mapper: ObjectMapper
) : StdDeserializer<T>(routingConfigClass) {
    // Adds the given property and a "topic" type to the node before mapping it to the routing config class.
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): T {
        val oc: ObjectCodec = p.codec
        val objNode: JsonNode = oc.readTree(p)
        // A JSON null becomes an empty object, so the result holds only the injected fields.
        // Arrays and scalar values are rejected.
        val node: ObjectNode = if (objNode is NullNode) {
            oc.createObjectNode() as ObjectNode
        } else if (objNode is ObjectNode) {
            objNode
        } else {
            throw Exception("unknown routing config")
        }

        // put overwrites any value the input already had for these two keys, so the injected
        // values always win.
        node.put(propertyName, propertyValue)
        node.put("type", "topic")
        // The final mapping uses the supplied mapper rather than the parser's codec, reading the
        // edited tree back as tokens into routingConfigClass.
        return mapper.readValue(mapper.treeAsTokens(node), routingConfigClass)
    }
}
