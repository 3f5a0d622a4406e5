/*
 * Builds a StringTransform from JSON: a plain string names one of the fixed lowercase, uppercase
 * or trim transforms, and an object is read by its first field, of which only "regex" is accepted;
 * any other shape or name throws.
 */
package com.aerospike.connect.outbound.router.transforms

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode

class StringTransformDeserializer : StdDeserializer<StringTransform>(StringTransform::class.java) {
    override fun deserialize(
        p: JsonParser,
        ctxt: DeserializationContext
    ): StringTransform {
        val oc: ObjectCodec = p.codec
        val node: JsonNode = oc.readTree(p)
        if (node is TextNode)
        {
            // Matching ignores case, so "Trim" selects TrimTransform, but the error text keeps the
            // original spelling.
            when (node.textValue().toLowerCase()) {
                "lowercase" -> return LowercaseTransform()
                "uppercase" -> return UppercaseTransform()
                "trim" -> return TrimTransform()
                else -> throw Exception("unknown transform ${node.textValue()}")
            }
        }
        else if (node is ObjectNode)
        {
            // Further fields are ignored, and an empty object makes next() throw
            // NoSuchElementException.
            val firstField = node.fields().next()
            when (firstField.key.toLowerCase()) {
                "regex" -> {
                    // A missing "pattern" or "replacement" member makes the lookup return null and
                    // the call fail.
                    val pattern = firstField.value["pattern"].textValue()
                    val replacement = firstField.value["replacement"].textValue()
                    // The constructor compiles the pattern, so an invalid regex fails here, during
                    // deserialization.
                    return RegexTransform(pattern,replacement)
                }
                else -> throw Exception("unknown transform ${firstField}")
            }
        }
        else throw Exception("unknown transform ${node}")
    }
}
