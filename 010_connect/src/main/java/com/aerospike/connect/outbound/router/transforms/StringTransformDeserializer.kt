/*
 * Builds one StringTransform from a JSON configuration value. A bare string names one of the
 * stateless transforms, and an object keyed by "regex" carries a pattern and a replacement.
 * Anything else throws.
 */
package com.aerospike.connect.outbound.router.transforms

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode

import java.util.Locale

class StringTransformDeserializer : StdDeserializer<StringTransform>(StringTransform::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): StringTransform {
        val oc: ObjectCodec = p.codec
        val node: JsonNode = oc.readTree(p)

        if (node is TextNode) {
            // Names match in any case, so "Trim" gives TrimTransform.
            return when (node.textValue().lowercase(Locale.getDefault())) {
                "lowercase" -> LowercaseTransform()
                "trim" -> TrimTransform()
                "uppercase" -> UppercaseTransform()
                else -> throw Exception("unknown transform ${node.textValue()}")
            }
        }

        if (node is ObjectNode) {
            // Only the first field is read and any later fields are ignored. An empty object makes
            // next throw NoSuchElementException.
            val firstField = node.fields().next()
            return when (firstField.key.lowercase(Locale.getDefault())) {
                "regex" -> {
                    // For example, {"regex": {"pattern": "\\s+", "replacement": "_"}} builds a
                    // transform that turns "a b" into "a_b".
                    RegexTransform(
                        firstField.value["pattern"].textValue(),
                        firstField.value["replacement"].textValue()
                    )
                }
                else -> throw Exception("unknown transform $firstField")
            }
        }

        // Reached for arrays, numbers, booleans and null.
        throw Exception("unknown transform $node")
    }
}
