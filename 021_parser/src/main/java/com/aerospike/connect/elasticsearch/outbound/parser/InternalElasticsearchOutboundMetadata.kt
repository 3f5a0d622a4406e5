/*
 * Attaches a nullable document id to the Elasticsearch outbound metadata type.
 */
package com.aerospike.connect.elasticsearch.outbound.parser

import com.aerospike.connect.outbound.elasticsearch.ElasticsearchOutboundMetadata

/**
 * Data class equality and hashing cover only docId; null means no id.
 */
internal data class InternalElasticsearchOutboundMetadata(
    val docId: String?,
) : ElasticsearchOutboundMetadata()
