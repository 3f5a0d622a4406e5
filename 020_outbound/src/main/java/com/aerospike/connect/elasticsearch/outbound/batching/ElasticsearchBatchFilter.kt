/*
 * Decides for each replicated record whether it joins an outbound batch. A delete is left out only
 * when the injected bulk request config sets ignoreAerospikeDelete, and each decision is logged at
 * debug level.
 */
package com.aerospike.connect.elasticsearch.outbound.batching

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.outbound.batching.BatchFilter
import com.aerospike.connect.outbound.elasticsearch.config.BulkRequestConfig

import jakarta.inject.Inject
import jakarta.inject.Named

class ElasticsearchBatchFilter @Inject constructor(
    @Named("bulk-request-config") private val bulkRequestConfig: BulkRequestConfig
): BatchFilter {
    /**
     * Returns false only when both conditions hold. For example, a write is still included with
     * the flag set, and a delete is included when the flag is off.
     */
    override fun shouldInclude(xdrRecordMetadata: XdrRecordMetadata): Boolean {
        // ignore xdr-induced deletes
        return (!(xdrRecordMetadata.operation.isDelete && bulkRequestConfig.ignoreAerospikeDelete))
            .also {
                log.debug {
                    "record: $xdrRecordMetadata, should include in batch: $it"
                }
            }
    }

    companion object {
        private val log = KotlinLogging.logger {  }
    }
}
