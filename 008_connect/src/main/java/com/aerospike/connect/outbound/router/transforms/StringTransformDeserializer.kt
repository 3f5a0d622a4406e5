/*
 * Turns JSON into a StringTransform. A plain string names a built-in transform, and an object
 * whose first field is regex supplies a pattern and a replacement. Every other shape throws an
 * Exception.
 */
package com.aerospike.connect.outbound.router.transforms

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode

class StringTransformDeserializer: StdDeserializer<StringTransform>(StringTransform::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): StringTransform {
        val oc: ObjectCodec = p.codec
        val node: JsonNode = oc.readTree(p)

        if (node is TextNode) {
            // Names are matched case-insensitively, so "Trim" and "TRIM" both produce a
            // TrimTransform.
            return when (node.textValue().lowercase()) {
                "trim" -> {
                    TrimTransform()
                }
                "lowercase" -> {
                    LowercaseTransform()
                }
                "uppercase" -> {
                    UppercaseTransform()
                }
                else -> {
                    throw Exception("unknown transform ${node.textValue()}")
                }
            }
        } else if (node is ObjectNode) {
            // Only the first field is read and later fields are ignored. An empty object makes
            // next() throw NoSuchElementException.
            val firstField = node.fields().next()
            return when (firstField.key.lowercase()) {
                "regex" -> {
                    // get returns null when the key is absent, so a missing pattern or replacement
                    // fails here with a NullPointerException.
                    val pattern = firstField.value.get("pattern").textValue()
                    val replacement = firstField.value.get("replacement").textValue()
                    RegexTransform(
                        pattern,
                        replacement
                    )
                }
                else -> {
                    throw Exception("unknown transform $firstField")
                }
            }
        }
        // Arrays, numbers, booleans and nulls fall through to this point.
        throw Exception("unknown transform $node")
    }

}
