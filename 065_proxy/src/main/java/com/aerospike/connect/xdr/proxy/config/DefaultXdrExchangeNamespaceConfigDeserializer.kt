/*
 * Deserializes a namespace config from a JSON object that may hold "message-transformer" and
 * "sets"; any other key throws. A transformer value is bound and wrapped the same way as in the
 * set-level deserializer. The "sets" value is read as a String-keyed map, and each of its values
 * passes back through the codec into the dispatch deserializer registered beside this one. Both
 * keys are optional, so an empty object gives a null message format and an empty set map.
 */
package com.aerospike.connect.xdr.proxy.config

import com.aerospike.connect.inbound.model.InboundMessageTransformerConfig
import com.aerospike.connect.outbound.config.DefaultXdrExchangeDispatchConfig
import com.aerospike.connect.outbound.config.DefaultXdrExchangeNamespaceConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.xdr.proxy.formatter.XdrProxyCustomTransformerConfig
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import java.util.HashMap

class DefaultXdrExchangeNamespaceConfigDeserializer : StdDeserializer<DefaultXdrExchangeNamespaceConfig>(DefaultXdrExchangeNamespaceConfig::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): DefaultXdrExchangeNamespaceConfig {
        val node: JsonNode = p.codec.readTree(p)
        // Stays null when the key is absent and is passed to the namespace config unchanged.
        var messageFormat: OutboundMessageFormatConfig? = null
        // The empty default lets a namespace without "sets" still build.
        var sets: Map<String, DefaultXdrExchangeDispatchConfig> = emptyMap()

        val fieldNames = node.fieldNames()
        while (fieldNames.hasNext()) {
            when (val fieldName = fieldNames.next()) {
                "message-transformer" -> {
                    val transformerConfig = p.codec.treeToValue(node[fieldName], InboundMessageTransformerConfig::class.java)
                    messageFormat = XdrProxyCustomTransformerConfig(transformerConfig)
                }
                "sets" -> {
                    // The map type is built at runtime because the generic value type is erased;
                    // without it, Jackson could not bind each value as a
                    // DefaultXdrExchangeDispatchConfig.
                    val typeRef = ctxt.typeFactory.constructMapType(
                            HashMap::class.java,
                            String::class.java,
                            DefaultXdrExchangeDispatchConfig::class.java)
                    // The subtree parser is created with the codec because the dispatch
                    // deserializer calls p.codec.readTree on the parser it receives.
                    sets = p.codec.readValue(node[fieldName].traverse(p.codec), typeRef)
                }
                else -> throw Exception("unknown property \"$fieldName\"")
            }
        }

        return DefaultXdrExchangeNamespaceConfig(
                sets = sets,
                messageFormat = messageFormat
        )
    }
}
