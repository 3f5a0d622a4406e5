package com.aerospike.connect.outbound.config

import com.aerospike.connect.outbound.router.RoutingConfig
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Generic implementation for deserializing outbound routing configs of type [T].
 *
 * The read JSON object (a null node is treated as an empty object) gets the property [propertyName]
 * set to [propertyValue] and the property "type" set to [type], and is then read into
 * [routingConfigClass] with [mapper].
 */
class OutboundRoutingConfigDeserializer<T : RoutingConfig>(
    private val routingConfigClass: Class<T>,
    private val propertyName: String,
    private val propertyValue: String,
    private val type: String,
    private val mapper: ObjectMapper
) : StdDeserializer<T>(routingConfigClass) {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): T {
        val oc = p.codec
        val node = (oc.readTree<JsonNode>(p).let { jsonNode ->
            when (jsonNode) {
                is NullNode -> oc.createObjectNode()
                is ObjectNode -> jsonNode
                else -> throw Exception("unknown routing config")
            }
        } as ObjectNode).also {
            // Overwrites any value the input gave for the type-info property, so the subtype is
            // always the one this deserializer was built for, whatever the JSON says.
            it.put(propertyName, propertyValue)
            it.put("type", type)
        }
        // Parsed with [mapper] rather than the parser's codec, so the injectable values and
        // modules set on [mapper] apply to the result.
        return mapper.readValue(mapper.treeAsTokens(node), routingConfigClass)
    }
}
