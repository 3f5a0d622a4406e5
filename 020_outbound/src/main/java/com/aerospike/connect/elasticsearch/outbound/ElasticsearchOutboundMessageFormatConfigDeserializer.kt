/*
 * Jackson deserializer that normalises a message format config before another ObjectMapper builds
 * it. Both a JSON object and a bare string are accepted; a string becomes an object holding just
 * the type id property. Missing fields are then filled in: mode becomes "custom", the default
 * batch formatter class is added, and with that formatter a flat-json payload format is added. The
 * finished tree is read with the injected mapper.
 */
package com.aerospike.connect.elasticsearch.outbound

import com.aerospike.connect.elasticsearch.outbound.formatter.ElasticsearchDefaultBatchFormatter
import com.aerospike.connect.outbound.format.OutboundFormatConfigJsonModuleProvider
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode

class ElasticsearchOutboundMessageFormatConfigDeserializer(private val objectMapper: ObjectMapper)
    : StdDeserializer<OutboundMessageFormatConfig>(OutboundMessageFormatConfig::class.java) {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): OutboundMessageFormatConfig {
        val oc: ObjectCodec = p.codec

        // Reads the whole value at the parser's position as a tree, so fields can be checked and
        // added before conversion.
        val objNode = oc.readTree<JsonNode>(p)
        val node = when (objNode) {
            is ObjectNode -> objNode
            is TextNode -> {
                (oc.createObjectNode() as ObjectNode).apply {
                    // For example, a bare string "X" becomes an object whose type info property is
                    // "X".
                    put(OutboundFormatConfigJsonModuleProvider.getTypeInfoProperty(), objNode.textValue())
                }
            }
            else -> throw Exception("unknown format config")
        }

        // set mode to custom if not specified
        val modeField = "mode"
        if (!node.has(modeField)) {
            node.put(modeField, "custom")
        }

        // use the default batch formatter class if neither batch-formatter-class nor class is specified
        val batchFormatterClassField = "batch-formatter-class"
        val defaultBatchFormatterClassName = ElasticsearchDefaultBatchFormatter::class.qualifiedName
        // If "class" is present, no default formatter is added, so the payload format default
        // below is skipped as well.
        if (!node.has(batchFormatterClassField) && !node.has("class")) {
            node.put(batchFormatterClassField, defaultBatchFormatterClassName)
        }

        // add flat-json payload format for the default batch formatter if not there
        val batchFormatterConfigNode = node.get(batchFormatterClassField)
        val payloadFormatField = "payload-format"
        // For example, {} becomes {mode: custom, batch-formatter-class: the default formatter,
        // payload-format: {mode: flat-json, metadata-key: metadata}}. Naming any other formatter
        // class leaves payload-format unset.
        if (isDefaultBatchFormatterUsed(batchFormatterConfigNode, defaultBatchFormatterClassName)
            && !node.has(payloadFormatField)) {
            val payloadFormatNode = (oc.createObjectNode() as ObjectNode).apply {
                put(modeField, "flat-json")
                put("metadata-key", "metadata")
            }
            node.set<ObjectNode>(payloadFormatField, payloadFormatNode)
        }

        // treeAsTokens replays the edited tree as a parser, so the injected mapper's own format
        // deserializers build the final config.
        return objectMapper.readValue(objectMapper.treeAsTokens(node),
                OutboundMessageFormatConfig::class.java)
    }

    private fun isDefaultBatchFormatterUsed(batchFormatterConfigNode: JsonNode?, defaultBatchFormatterClassName: String?): Boolean {
        // True only for a text node that exactly equals the default class name; a missing or
        // non-text node gives false.
        return batchFormatterConfigNode is TextNode && batchFormatterConfigNode.textValue() == defaultBatchFormatterClassName
    }
}
