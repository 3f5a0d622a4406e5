/*
 * Turns a JSON string into a RecordExistsAction by upper-casing it, replacing hyphens with
 * underscores and looking up the enum constant. A node that is not a string, or an unknown name,
 * throws a plain Exception.
 */
package com.aerospike.connect.aerospike.config

import com.aerospike.client.policy.RecordExistsAction
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.TextNode

class RecordExistsActionDeserializer : StdDeserializer<RecordExistsAction>(RecordExistsAction::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): RecordExistsAction {
        val oc = p.codec
        val node: JsonNode = oc.readTree(p)

        if (node is TextNode) {
            val nodeText = node.asText()
            try {
                // For example "create-only" maps to CREATE_ONLY. Case does not matter, so
                // "Replace" also resolves to REPLACE.
                return RecordExistsAction.valueOf(nodeText.uppercase().replace("-", "_"))
            } catch (e: Exception) {
                throw Exception("invalid record-exists-action value $nodeText", e)
            }
        } else {
            throw Exception("record exists action should be a string")
        }
    }
}
