/*
 * Contract for turning one batch item and the shared bulk request config into a single
 * Elasticsearch bulk operation of type T.
 */
package com.aerospike.connect.elasticsearch.outbound.formatter

import com.aerospike.connect.outbound.elasticsearch.ElasticsearchOutboundMetadata
import com.aerospike.connect.outbound.elasticsearch.config.BulkRequestConfig
import com.aerospike.connect.outbound.format.BatchItem

interface ElasticsearchBulkOperation<T> {
    fun getBulkOperation(
        batchItem: BatchItem<ElasticsearchOutboundMetadata>,
        bulkRequestConfig: BulkRequestConfig
    ): T
}
