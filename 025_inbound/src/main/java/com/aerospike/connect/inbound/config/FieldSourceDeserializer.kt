/*
 * Turns a JSON source setting into a FieldSource, accepting any letter case and hyphens in place
 * of underscores.
 */
package com.aerospike.connect.inbound.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.TextNode

class FieldSourceDeserializer : StdDeserializer<FieldSource>(FieldSource::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): FieldSource {
        val oc: ObjectCodec = p.codec
        // Reads the whole node so that non-text values can be told apart and rejected.
        val node: JsonNode = oc.readTree(p)
        if (node is TextNode) {
            // For example, "Key-Field" becomes "KEY_FIELD" and matches FieldSource.KEY_FIELD.
            val value = node.asText().uppercase().replace("-", "_")
            try {
                return FieldSource.valueOf(value)
            } catch (e: Exception) {
                // The message shows the text as written, and the valueOf failure is kept as the
                // cause.
                throw Exception("invalid source - ${node.asText()}", e)
            }
        }
        // Reached for numbers, objects, arrays or null nodes.
        throw Exception("source should be a string")
    }
}
