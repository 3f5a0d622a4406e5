/*
 * Jackson deserializer that turns a JSON string into an Aerospike AuthMode, in any letter case and
 * with hyphens in place of underscores.
 */
package com.aerospike.connect.aerospike.config

import com.aerospike.client.policy.AuthMode
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.TextNode

class AuthModeDeserializer : StdDeserializer<AuthMode>(AuthMode::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): AuthMode {
        val oc: ObjectCodec = p.codec
        val node: JsonNode = oc.readTree(p)

        // Numbers, objects and other non-text nodes are rejected before any name matching.
        if (node !is TextNode) {
            throw Exception("auth mode should be a string")
        }

        val value = node.asText()
        // Builds the enum constant name, e.g. "external-insecure" becomes EXTERNAL_INSECURE.
        val authMode = value.uppercase().replace("-", "_")
        return try {
            AuthMode.valueOf(authMode)
        } catch (e: Exception) {
            throw Exception("invalid auth mode value $value", e)
        }
    }
}
