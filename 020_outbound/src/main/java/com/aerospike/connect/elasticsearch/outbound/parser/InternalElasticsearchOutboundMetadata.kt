package com.aerospike.connect.elasticsearch.outbound.parser

import com.aerospike.connect.outbound.elasticsearch.ElasticsearchOutboundMetadata

/**
 * Internal implementation of [ElasticsearchOutboundMetadata]
 */
data class InternalElasticsearchOutboundMetadata(
    val docId: String?,
) : ElasticsearchOutboundMetadata()
