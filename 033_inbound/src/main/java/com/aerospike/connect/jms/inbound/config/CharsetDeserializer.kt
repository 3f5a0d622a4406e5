/*
 * Turns a JSON string node into a java.nio Charset by upper-casing the text and looking it up by
 * name; a node that isn't a string throws.
 */
package com.aerospike.connect.jms.inbound.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.TextNode
import java.nio.charset.Charset

class CharsetDeserializer : StdDeserializer<Charset>(Charset::class.java) {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Charset {
        val oc: ObjectCodec = p.codec
        val node: JsonNode = oc.readTree(p)
        if (node is TextNode) {
            val value = node.asText()
                .uppercase()
            // Charset lookup ignores case, so the input "utf-8" becomes "UTF-8" and resolves to
            // UTF-8.
            return Charset.forName(value) ?: throw Exception("unsupported character encoding $value")
        } else {
            throw Exception("character encoding should be a string")
        }
    }
}
