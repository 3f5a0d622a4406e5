/*
 * Reads an on-error setting from JSON into an InvalidRecordError, with the same normalisation as
 * the field source deserializer. Only strings are accepted, and they must match a constant once
 * upper-cased with dashes turned to underscores.
 */
package com.aerospike.connect.inbound.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.TextNode

class InvalidRecordErrorDeserializer : StdDeserializer<InvalidRecordError>(InvalidRecordError::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): InvalidRecordError {
        val oc: ObjectCodec = p.codec
        val node: JsonNode = oc.readTree(p)
        if (node is TextNode) {
            val text = node.asText()
            // For example, "kill-task" becomes KILL_TASK and "ignore" becomes IGNORE.
            val value = text.uppercase().replace("-", "_")
            try {
                return InvalidRecordError.valueOf(value)
            } catch (e: Exception) {
                throw Exception("invalid on error config - $text", e)
            }
        }
        throw Exception("on error config should be a string")
    }
}
