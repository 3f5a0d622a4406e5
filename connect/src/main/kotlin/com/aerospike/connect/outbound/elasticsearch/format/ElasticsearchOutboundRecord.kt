/*
 * Implementers supply only bulkRequest; the NDJSON media type and the metadata come from the
 * defaults here.
 */
package com.aerospike.connect.outbound.elasticsearch.format

import co.elastic.clients.elasticsearch.core.BulkRequest
import com.aerospike.connect.outbound.elasticsearch.ElasticsearchOutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord

/**
 * A batch of records formatted as one Elasticsearch bulk request.
 */
interface ElasticsearchOutboundRecord : OutboundRecord<ElasticsearchOutboundMetadata> {
    val bulkRequest: BulkRequest

    override val mediaType: String
        get() = "application/x-ndjson"

    override val metadata: ElasticsearchOutboundMetadata
        get() = BulkRequestMetadata

    /**
     * One object serves every record of this kind, so their metadata holds nothing of its own.
     */
    private object BulkRequestMetadata : ElasticsearchOutboundMetadata()
}
