/*
 * Builds an Elasticsearch delete operation for one batch item, addressed by the item's document
 * id, the index taken from its outbound route and an optional routing value. The operation is
 * created through a BulkOperation builder, and its delete variant is taken back out.
 */
package com.aerospike.connect.elasticsearch.outbound.formatter

import co.elastic.clients.elasticsearch.core.bulk.BulkOperation
import co.elastic.clients.elasticsearch.core.bulk.DeleteOperation
import com.aerospike.connect.elasticsearch.outbound.parser.InternalElasticsearchOutboundMetadata
import com.aerospike.connect.outbound.config.extractValueFromDynamicFieldSource
import com.aerospike.connect.outbound.elasticsearch.ElasticsearchOutboundMetadata
import com.aerospike.connect.outbound.elasticsearch.config.BulkRequestConfig
import com.aerospike.connect.outbound.format.BatchItem
import com.aerospike.connect.outbound.format.OutboundMetadata
import java.util.Base64

object ElasticsearchDeleteOperation : AbstractElasticsearchBulkOperation<DeleteOperation>() {
    override fun getBulkOperation(
        batchItem: BatchItem<ElasticsearchOutboundMetadata>,
        bulkRequestConfig: BulkRequestConfig
    ): DeleteOperation {
        // Throws ClassCastException if the metadata is not the internal type.
        val metadata = batchItem.formattedRecord.metadata as InternalElasticsearchOutboundMetadata
        return BulkOperation.Builder()
            .delete { dlt ->
                dlt.id(metadata.docId!!)
                dlt.index(getRoute(batchItem.outboundRoute))
                // Changes dlt in place; the returned builder is not needed.
                configureDeleteOperationRouting(bulkRequestConfig, batchItem, dlt)
                dlt
            }
            .build()
            .delete()
    }

    /**
     * When routing is not configured, or extraction gives null, dlt is returned with no routing
     * set.
     */
    private fun configureDeleteOperationRouting(
        bulkRequestConfig: BulkRequestConfig,
        batchItem: BatchItem<ElasticsearchOutboundMetadata>,
        dlt: DeleteOperation.Builder
    ): DeleteOperation.Builder {
        // Falls back to the Base64-encoded record digest as the routing value.
        return bulkRequestConfig.routing?.extractValueFromDynamicFieldSource(
            batchItem as BatchItem<OutboundMetadata>
        ) {
            // A 20-byte digest, for instance, becomes a 28-character string ending in one '='.
            Base64.getEncoder().encodeToString(batchItem.record.metadata.key.digest)
        }?.let {
            dlt.routing(it)
        } ?: dlt
    }
}
