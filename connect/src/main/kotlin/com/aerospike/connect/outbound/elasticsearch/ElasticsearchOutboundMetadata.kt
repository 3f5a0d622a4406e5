package com.aerospike.connect.outbound.elasticsearch

import com.aerospike.connect.outbound.format.OutboundMetadata

/**
 * Metadata of a record sent to Elasticsearch; the connector's own implementation carries the document id.
 */
abstract class ElasticsearchOutboundMetadata : OutboundMetadata
