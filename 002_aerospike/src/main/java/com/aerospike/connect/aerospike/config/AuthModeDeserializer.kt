/*
 * Reads an auth mode string from configuration and maps it to the client's AuthMode enum,
 * rejecting values that are not strings or that name no known mode.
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
            // translate the textual format found in config to the enum value
            val value = node.asText().uppercase().replace("-", "_")

            try {
                // A value such as "a-b" is looked up as "A_B". An unknown name makes valueOf
                // throw, and that exception becomes the cause of the one thrown below.
                return AuthMode.valueOf(value)
            } catch (e: Exception) {
                throw Exception("invalid auth mode value " + node.asText(), e)
            }
        } else {
            // Numbers, booleans, lists and objects are rejected instead of being converted to
            // text.
            throw Exception("auth mode should be a string")
        }
    }
}
