/*
 * Builds a StaticMultiDestinationRoutingConfig from JSON by hand instead of through its
 * annotations. It rejects extra keys by comparing the key count with the class's field count. It
 * then turns "destinations" into a set of TopicOutboundRoute, accepting either one entry or an
 * array. Each entry may be a bare topic name or a full route object.
 */
package com.aerospike.connect.outbound.config

import com.aerospike.connect.outbound.router.StaticMultiDestinationRoutingConfig
import com.aerospike.connect.outbound.router.TopicOutboundRoute
import com.aerospike.connect.outbound.routing.OutboundRouteType
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode

/**
 * Throw on having any unknown field rather than ignoring it silently.
 */
class StaticMultiDestinationRoutingConfigDeserializer :
    StdDeserializer<StaticMultiDestinationRoutingConfig>(StaticMultiDestinationRoutingConfig::class.java) {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext?): StaticMultiDestinationRoutingConfig {
        val oc: ObjectCodec = p.codec
        val objNode = oc.readTree<JsonNode>(p)
        val node = when (objNode) {
            is NullNode -> oc.createObjectNode()
            is ObjectNode -> objNode
            else -> throw Exception("unknown routing config")
        } as ObjectNode
        // Only the number of keys is checked, not their names. Example: if the class declares one
        // field, {"destinations": [...], "extra": 1} has two keys and fails with [extra]. The
        // error lists every key except destinations.
        if (node.size() != fields.size) {
            val unknownProperties = mutableListOf<String>()
            node.fieldNames().forEach {
                if (it != DESTINATIONS_FIELD_NAME) {
                    unknownProperties.add(it)
                }
            }
            throw Exception("unknown properties $unknownProperties found for the routing config")
        }
        val destinations = node[DESTINATIONS_FIELD_NAME]
        // {"destinations": ["a", "b"]} yields two routes, while {"destinations": "a"} yields a
        // one-element set. Results go into a set, so routes that compare equal collapse into one.
        return if (destinations is ArrayNode) {
            StaticMultiDestinationRoutingConfig(destinations.map { deserializeTopicOutboundRoute(it, oc) }.toSet())
        } else {
            StaticMultiDestinationRoutingConfig(setOf(deserializeTopicOutboundRoute(destinations, oc)))
        }
    }

    /**
     * A string becomes a TOPIC route with that name. An object is read through the parser's codec
     * as a TopicOutboundRoute. Anything else throws.
     */
    private fun deserializeTopicOutboundRoute(it: JsonNode, oc: ObjectCodec) =
        if (it is TextNode) TopicOutboundRoute(OutboundRouteType.TOPIC, it.textValue()) else
            if (it is ObjectNode) oc.treeToValue(it, TopicOutboundRoute::class.java) else
                throw Exception("unknown routing config")

    companion object {
        private const val DESTINATIONS_FIELD_NAME = "destinations"
        // The fields are counted by reflection, so adding a field to the config class raises the
        // expected key count. Field names containing "jacoco" are skipped because coverage
        // instrumentation adds such a field.
        private val fields = StaticMultiDestinationRoutingConfig::class.java.declaredFields.filterNot {
            it.name.contains(other = "jacoco", ignoreCase = true)
        }
    }
}
