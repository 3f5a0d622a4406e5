/*
 * Turns the spec value into a JmsSpec and accepts either a string or a number, so 1, 1.1 and "2.0"
 * all bind. Any other JSON type throws.
 */
package com.aerospike.connect.jms.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.DoubleNode
import com.fasterxml.jackson.databind.node.FloatNode
import com.fasterxml.jackson.databind.node.IntNode
import com.fasterxml.jackson.databind.node.TextNode
import com.fasterxml.jackson.databind.node.ValueNode

class JmsSpecDeserializer
    : StdDeserializer<JmsSpec>(JmsSpec::class.java) {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): JmsSpec {
        val oc = p.codec
        val node = oc.readTree<JsonNode>(p)
        if (node !is TextNode && node !is IntNode && node !is DoubleNode && node !is FloatNode) throw Exception("JMS spec should be a string")
        // Numbers go through the boxed value's toString, so integer 2 becomes "2" and double 1.1
        // becomes "1.1"; text is used as it is.
        val text = if (node !is TextNode) (node as ValueNode).numberValue().toString() else node.asText()
        // Matching is exact: "2.1", " 2" or "v2" reach else and throw.
        when (text) {
            "1" -> return JmsSpec.JMS_1
            "2" -> return JmsSpec.JMS_2
            "1.0" -> return JmsSpec.JMS_1
            "1.1" -> return JmsSpec.JMS_1
            "2.0" -> return JmsSpec.JMS_2
            else -> throw Exception("unknown JMS spec $text")
        }
    }
}
