/*
 * Reads a JSON string from the parser's tree and maps it to one of the two java.nio ByteOrder
 * constants, ignoring case and treating hyphens as underscores; any other text or any non-string
 * node throws an Exception.
 */
package com.aerospike.connect.jms.inbound.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.TextNode
import java.nio.ByteOrder

class ByteOrderDeserializer : StdDeserializer<ByteOrder>(ByteOrder::class.java) {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ByteOrder {
        val oc: ObjectCodec = p.codec
        val node: JsonNode = oc.readTree(p)
        if (node is TextNode) {
            val value = node.asText()
                .uppercase()
                .uppercase()
                .replace("-", "_")
            // ByteOrder.toString() gives BIG_ENDIAN or LITTLE_ENDIAN, so the input "little-endian"
            // becomes "LITTLE_ENDIAN" and matches the second branch.
            return when (value) {
                ByteOrder.BIG_ENDIAN.toString() -> ByteOrder.BIG_ENDIAN
                ByteOrder.LITTLE_ENDIAN.toString() -> ByteOrder.LITTLE_ENDIAN
                else -> throw Exception("byte order should be one of little-endian, big-endian")
            }
        } else {
            throw Exception("byte order should be a string")
        }
    }
}
