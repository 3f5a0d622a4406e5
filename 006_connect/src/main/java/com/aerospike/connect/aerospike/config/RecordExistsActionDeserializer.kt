/*
 * Jackson deserializer that turns a JSON string into an Aerospike RecordExistsAction, in any
 * letter case and with hyphens in place of underscores, for the record-exists-action setting.
 */
package com.aerospike.connect.aerospike.config

import com.aerospike.client.policy.RecordExistsAction
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.TextNode

class RecordExistsActionDeserializer : StdDeserializer<RecordExistsAction>(RecordExistsAction::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): RecordExistsAction {
        val oc: ObjectCodec = p.codec
        val node: JsonNode = oc.readTree(p)

        // Non-string values such as numbers or objects fail here with their own message.
        if (node !is TextNode) {
            throw Exception("record exists action should be a string")
        }

        val value = node.asText()
        // Builds the enum constant name, e.g. "create-only" or "Create_Only" both become
        // CREATE_ONLY.
        val recordExistsAction = value.uppercase().replace("-", "_")
        return try {
            RecordExistsAction.valueOf(recordExistsAction)
        } catch (e: Exception) {
            throw Exception("invalid record-exists-action value $value", e)
        }
    }
}
