/*
 * Turns a whole batch of Aerospike change records into one Elasticsearch bulk request.
 * Request-level options from the injected config are set first. Each batch item is then appended
 * in order as an index, create, update or delete operation, chosen by its Aerospike operation and
 * the configured write mapping. The result is a single ElasticsearchOutboundRecord that builds the
 * request when read and merges the ignored errors of every item.
 */
package com.aerospike.connect.elasticsearch.outbound.formatter

import co.elastic.clients.elasticsearch._types.Time
import co.elastic.clients.elasticsearch.core.BulkRequest
import com.aerospike.connect.outbound.AerospikeOperation
import com.aerospike.connect.outbound.elasticsearch.ElasticsearchOutboundMetadata
import com.aerospike.connect.outbound.elasticsearch.config.BulkRequestConfig
import com.aerospike.connect.outbound.elasticsearch.config.CreateOperationConfig
import com.aerospike.connect.outbound.elasticsearch.config.IndexOperationConfig
import com.aerospike.connect.outbound.elasticsearch.config.UpdateOperationConfig
import com.aerospike.connect.outbound.elasticsearch.config.WriteOperationConfig
import com.aerospike.connect.outbound.elasticsearch.format.ElasticsearchOutboundRecord
import com.aerospike.connect.outbound.format.BatchFormatter
import com.aerospike.connect.outbound.format.BatchItem
import com.aerospike.connect.outbound.format.OutboundRecord
import jakarta.inject.Inject
import jakarta.inject.Named
import jakarta.inject.Singleton

@Singleton
class ElasticsearchDefaultBatchFormatter @Inject constructor(
    @param:Named("bulk-request-config") private val bulkRequestConfig: BulkRequestConfig
) : BatchFormatter<ElasticsearchOutboundMetadata> {

    /**
     * Converted once at construction from the config value; a null timeout means the request gets
     * none.
     */
    private val timeout = bulkRequestConfig.timeout?.let { timeout ->
        Time.Builder()
            .time(timeout)
            .build()
    }

    override fun format(
        batchItems: List<BatchItem<ElasticsearchOutboundMetadata>>
    ): List<OutboundRecord<ElasticsearchOutboundMetadata>> {
        val bulkRequest = BulkRequest.Builder()
        configureBulkRequest(bulkRequest)

        // Operations are appended in batch order; an empty batch still yields one record with no
        // operations.
        for (batchItem in batchItems) {
            when(batchItem.record.metadata.operation) {
                // Writes take their operation type from the configured mapping, and any other
                // WriteOperationConfig subtype throws, which aborts the whole batch.
                AerospikeOperation.WRITE -> bulkRequest.operations { op ->
                    when(bulkRequestConfig.aerospikeWriteOperationMapping) {
                        is IndexOperationConfig ->
                            op.index(ElasticsearchIndexOperation.getBulkOperation(batchItem, bulkRequestConfig))
                        is CreateOperationConfig ->
                            op.create(ElasticsearchCreateOperation.getBulkOperation(batchItem, bulkRequestConfig))
                        is UpdateOperationConfig ->
                            op.update(ElasticsearchUpdateOperation.getBulkOperation(batchItem, bulkRequestConfig))
                        else -> throw Exception(
                            "unknown ${WriteOperationConfig::class.java} implementation"
                        )
                    }
                }
                // Both delete kinds map to the same Elasticsearch delete operation.
                AerospikeOperation.DELETE, AerospikeOperation.DURABLE_DELETE ->
                    bulkRequest.operations { op ->
                        op.delete(ElasticsearchDeleteOperation.getBulkOperation(batchItem, bulkRequestConfig))
                    }
            }
        }

        return listOf(
            object : ElasticsearchOutboundRecord {
                // The request is built from the shared builder when this property is read, not
                // when format returns.
                override val bulkRequest: BulkRequest
                    get() = bulkRequest.build()

                // Union of every item's ignore set with duplicates dropped, e.g. {404} and {404,
                // 409} give {404, 409}.
                override val ignoreErrors: Set<Any>
                    get() = batchItems.map { batchItem ->
                        batchItem.formattedRecord.ignoreErrors
                    }.flatten().toSet()
            }
        )
    }

    /**
     * Refresh, timeout and wait-for-active-shards are each set only when configured; otherwise
     * they stay unset on the request.
     */
    private fun configureBulkRequest(bulkRequest: BulkRequest.Builder) {
        bulkRequestConfig.refresh?.let {
            bulkRequest.refresh(it)
        }
        configureTimeout(bulkRequest)
        configureWaitForActiveShards(bulkRequest)
    }

    private fun configureWaitForActiveShards(bulkRequest: BulkRequest.Builder) {
        bulkRequestConfig.waitForActiveShards?.let {
            bulkRequest.waitForActiveShards(it)
        }
    }

    private fun configureTimeout(bulkRequest: BulkRequest.Builder) {
        timeout?.let {
            bulkRequest.timeout(it)
        }
    }
}
