package com.aerospike.connect.outbound.config

import com.aerospike.connect.outbound.router.InternalOutboundRoute
import com.aerospike.connect.outbound.router.StaticMultiDestinationRoutingConfig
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
 * Implementation for deserializing "static-multi-destination" routing config,
 * where the config has only one property - "destinations"
 *
 * sample config:
 * ```
 * {
 *    "type":"static-multi-destination",
 *    "destinations": [
 *        {
 *          "type":"topic",
 *          "value":"test-topic-1"
 *        },
 *        {
 *          "type":"topic",
 *           "value":"test-topic-2"
 *        }
 *     ]
 *  }
 *
 * ```
 * Here, an Array of destinations is expected. But we also allow a single destination and we map it internally to a set
 * with that one destination.
 *
 * To illustrate, the below config:
 * ```
 * {
 *   "type":"static-multi-destination",
 *   "destinations": [
 *       {
 *         "type":"topic",
 *         "value":"test-topic-2"
 *       }
 *    ]
 * }
 *
 * is equivalent to
 * {
 *   "type":"static-multi-destination",
 *   "destinations": {
 *       "type":"topic",
 *       "value":"test-topic-2"
 *   }
 * }
 * ```
 *
 * A destination given as a plain string is taken as a topic.
 */
class StaticMultiDestinationRoutingConfigDeserializer :
        StdDeserializer<StaticMultiDestinationRoutingConfig>(StaticMultiDestinationRoutingConfig::class.java) {

    /**
     * A JSON null becomes an empty object and then goes through the same property-count check as
     * any other input.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext?): StaticMultiDestinationRoutingConfig {
        val oc = p.codec
        val node = oc.readTree<JsonNode>(p).let { jsonNode ->
            when (jsonNode) {
                is NullNode -> oc.createObjectNode()
                is ObjectNode -> jsonNode
                else -> throw Exception("unknown routing config")
            }
        } as ObjectNode
        // Reject configs whose property count differs from the fields of the config class.
        if (node.size() != fields.size) {
            // Lists every property name except "destinations", so the message shows only the
            // unexpected ones.
            throw Exception(
                "unknown properties ${
                    node.fieldNames().asSequence().filterNot { fieldName ->
                        fieldName == DESTINATIONS_FIELD_NAME
                    }.toList()
                } found for the routing config"
            )
        }
        return StaticMultiDestinationRoutingConfig(
            node.get(DESTINATIONS_FIELD_NAME).let { jsonNode ->
                if (jsonNode is ArrayNode) {
                    // Duplicate destinations collapse into one entry. The set keeps array order,
                    // and an empty array gives an empty set.
                    jsonNode.map {
                        deserializeInternalOutboundRoute(it, oc)
                    }.toSet()
                } else {
                    // A single object or plain string is wrapped into a one-element set, the same
                    // as an array holding it.
                    setOf(deserializeInternalOutboundRoute(jsonNode, oc))
                }
            }
        )
    }

    /**
     * A string becomes a TOPIC destination and an object is read as a full route; any other node
     * kind is rejected.
     */
    private fun deserializeInternalOutboundRoute(it: JsonNode, oc: ObjectCodec): InternalOutboundRoute {
        return when (it) {
            is TextNode -> InternalOutboundRoute(
                type = OutboundRouteType.TOPIC,
                destination = it.textValue(),
            )
            is ObjectNode -> oc.treeToValue(it, InternalOutboundRoute::class.java)
            else -> throw Exception("unknown routing config")
        }
    }

    companion object {
        private const val DESTINATIONS_FIELD_NAME = "destinations"
        /**
         * Fields whose names contain "jacoco" are left out so that coverage instrumentation does
         * not add a field and break the property-count check.
         */
        private val fields = StaticMultiDestinationRoutingConfig::class.java.declaredFields.filterNot {
            it.name.contains(
                "jacoco",
                ignoreCase = true
            )
        }
    }
}
