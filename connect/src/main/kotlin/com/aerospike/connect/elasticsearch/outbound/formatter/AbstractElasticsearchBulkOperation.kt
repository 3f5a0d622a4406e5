package com.aerospike.connect.elasticsearch.outbound.formatter

import com.aerospike.connect.outbound.format.BytesOutboundRecord
import com.aerospike.connect.outbound.format.OutboundRecord
import com.aerospike.connect.outbound.routing.OutboundRoute

/**
 * The checks shared by the bulk operations: the route names the index, and a document needs a payload.
 */
abstract class AbstractElasticsearchBulkOperation<T> : ElasticsearchBulkOperation<T> {

    protected fun getRoute(outboundRoute: OutboundRoute<*>): String = outboundRoute.route as? String
        ?: throw IllegalArgumentException("expected the index name as route, found ${outboundRoute.route}")

    protected fun validateFormattedRecord(formattedRecord: OutboundRecord<*>) {
        require(formattedRecord is BytesOutboundRecord<*> && formattedRecord.payload.isPresent) {
            "expected a JSON payload for the document, found ${formattedRecord.javaClass}"
        }
    }
}
