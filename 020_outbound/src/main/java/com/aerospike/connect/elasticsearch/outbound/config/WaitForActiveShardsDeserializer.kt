/*
 * Turns the "wait-for-active-shards" setting into a WaitForActiveShards value.
 * BulkRequestConfigDeserializerBase reads a kind and a node, and the kind chooses how the node's
 * "value" is read: as a named option or as a shard count.
 */
package com.aerospike.connect.elasticsearch.outbound.config

import co.elastic.clients.elasticsearch._types.WaitForActiveShardOptions
import co.elastic.clients.elasticsearch._types.WaitForActiveShards
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer

object WaitForActiveShardsDeserializer : StdDeserializer<WaitForActiveShards>(
    WaitForActiveShards::class.java
) {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): WaitForActiveShards {
        val (kind, jsonNode) = BulkRequestConfigDeserializerBase.deserialize(p, "wait-for-active-shards")
        // Lowercasing makes the kind case-insensitive, so "Option" and "COUNT" are accepted; any
        // other text fails the whole setting.
        val parsedKind = when (kind.textValue().lowercase()) {
            "option" -> WaitForActiveShards.Kind.Option
            "count" -> WaitForActiveShards.Kind.Count
            else -> throw IllegalArgumentException("unknown 'kind' value $kind found")
        }
        val value = jsonNode.get("value")

        return when (parsedKind) {
            WaitForActiveShards.Kind.Option -> {
                if (!value.isTextual) {
                    throw IllegalArgumentException("value should be a String when kind is 'option', found: $value")
                }
                WaitForActiveShards
                    .Builder()
                    .option(
                        WaitForActiveShardOptions._DESERIALIZER.parse(
                            value.textValue().lowercase().replace("_", "-")
                        )
                    )
                    .build()
            }

            WaitForActiveShards.Kind.Count -> {
                if (!value.isNumber) {
                    throw IllegalArgumentException("value should be an Integer when kind is 'count', found: $value")
                }
                WaitForActiveShards
                    .Builder()
                    .count(value.intValue())
                    .build()
            }
        }
    }
}
