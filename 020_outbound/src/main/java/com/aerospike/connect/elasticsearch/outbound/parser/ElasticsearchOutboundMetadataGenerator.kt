/*
 * Turns a record's destination key into an Elasticsearch document id string and wraps it in
 * InternalElasticsearchOutboundMetadata; the XDR record metadata is not read.
 */
package com.aerospike.connect.elasticsearch.outbound.parser

import com.aerospike.client.Value
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.transformer.OutboundMetadataGenerator
import com.fasterxml.jackson.databind.ObjectMapper
import jakarta.inject.Inject
import java.util.Base64

/**
 * Elasticsearch implementation of [OutboundMetadataGenerator] which returns
 * [InternalElasticsearchOutboundMetadata]
 */
class ElasticsearchOutboundMetadataGenerator @Inject constructor(
    private val objectMapper: ObjectMapper
) : OutboundMetadataGenerator {

    override fun getOutboundMetadata(
        xdrRecordMetadata: XdrRecordMetadata,
        destinationItemKey: Any?
    ): OutboundMetadata {
        // A null key gives a null docId. Strings pass through, byte arrays become Base64 (bytes
        // 0x01 0x02 give "AQI="), and a Value uses its toString. Anything else is written as JSON,
        // so a list key keeps its brackets and quotes.
        val docId = destinationItemKey?.let {
            when (it) {
                is String -> it
                is ByteArray -> Base64.getEncoder().encodeToString(it)
                is Value -> it.toString()
                else -> objectMapper.writeValueAsString(destinationItemKey)
            }
        }
        return InternalElasticsearchOutboundMetadata(docId)
    }
}
