/*
 * Turns a JSON string into an Aerospike AuthMode by upper-casing it and replacing hyphens with
 * underscores before the enum lookup. A node that is not a string, or a name that matches no
 * constant, throws.
 */
package com.aerospike.connect.aerospike.config

import com.aerospike.client.policy.AuthMode
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.TextNode

class AuthModeDeserializer : StdDeserializer<AuthMode>(AuthMode::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): AuthMode {
        val oc = p.codec
        val node: JsonNode = oc.readTree(p)

        if (node is TextNode) {
            val nodeText = node.asText()
            try {
                // For example "external-insecure" becomes EXTERNAL_INSECURE. valueOf throws when
                // nothing matches, and that error is wrapped with the raw text.
                return AuthMode.valueOf(nodeText.uppercase().replace("-", "_"))
            } catch (e: Exception) {
                throw Exception("invalid auth mode value $nodeText", e)
            }
        } else {
            throw Exception("auth mode should be a string")
        }
    }
}
