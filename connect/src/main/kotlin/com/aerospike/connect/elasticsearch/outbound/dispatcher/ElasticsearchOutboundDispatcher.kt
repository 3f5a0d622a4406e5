/*
 * Sends the bulk request that an Elasticsearch-formatted record carries and turns the response
 * into either success or an exception. Only an item that has an error and whose status is not in
 * the record's ignore set fails the dispatch. Every errored item is logged at debug, whether it is
 * ignored or not, so ignored failures stay visible.
 */
package com.aerospike.connect.elasticsearch.outbound.dispatcher

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.elasticsearch.outbound.connection.ElasticsearchClient
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.outbound.OutboundDispatcher
import com.aerospike.connect.outbound.elasticsearch.format.ElasticsearchOutboundRecord
import com.aerospike.connect.outbound.format.OutboundRecord
import com.aerospike.connect.outbound.routing.OutboundRoute
import jakarta.inject.Inject
import jakarta.inject.Singleton
import kotlinx.coroutines.future.await

/**
 * Sends a batch's bulk request to Elasticsearch. The batch fails if an operation of it fails with a status
 * that is not one of the record's `ignore-error-codes`.
 */
@Singleton
class ElasticsearchOutboundDispatcher @Inject constructor(
    private val elasticsearchClient: ElasticsearchClient,
) : OutboundDispatcher {

    companion object {
        private val log = KotlinLogging.logger {}
    }

    override suspend fun dispatch(
        xdrRecordMetadataList: List<XdrRecordMetadata>,
        recordOut: OutboundRecord<*>,
        route: OutboundRoute<*>,
    ) {
        // Only records built for Elasticsearch carry a bulk request, so any other record is
        // rejected before anything is sent.
        if (recordOut !is ElasticsearchOutboundRecord) {
            throw Exception("unknown record type ${recordOut.javaClass}")
        }

        val response = elasticsearchClient.client.bulk(recordOut.bulkRequest).await()
        // The errors flag is false only when no item failed, so the item scan is skipped on full
        // success.
        if (!response.errors()) {
            return
        }

        // Example: items with statuses 404 and 409 and an ignore set of {404} leave one failed
        // item, so the exception reports 1 of 2 and gives the 409 as the first.
        val failed = response.items().filter { item ->
            item.error() != null && item.status() !in recordOut.ignoreErrors
        }
        for (item in response.items().filter { it.error() != null }) {
            log.debug { "bulk ${item.operationType()} of ${item.index()}/${item.id()} failed: ${item.status()} ${item.error()}" }
        }
        if (failed.isNotEmpty()) {
            throw Exception("bulk request failed for ${failed.size} of ${response.items().size} operations, first: " +
                "${failed.first().status()} ${failed.first().error()?.reason()}")
        }
    }
}
