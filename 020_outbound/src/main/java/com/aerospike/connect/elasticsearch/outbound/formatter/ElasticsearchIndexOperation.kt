/*
 * Turns one batch item into an Elasticsearch bulk index operation whose document body is the
 * record's already-formatted JSON payload. getBulkOperation drives a BulkOperation builder and
 * hands the same IndexOperation.Builder to two private helpers, one for the routing key and one
 * for dynamic templates. It then copies each optional bulk setting only when that setting is
 * non-null. The finished BulkOperation is unwrapped back to its index variant.
 */
package com.aerospike.connect.elasticsearch.outbound.formatter

import co.elastic.clients.elasticsearch.core.bulk.BulkOperation
import co.elastic.clients.elasticsearch.core.bulk.IndexOperation
import com.aerospike.connect.elasticsearch.outbound.parser.InternalElasticsearchOutboundMetadata
import com.aerospike.connect.outbound.config.extractValueFromDynamicFieldSource
import com.aerospike.connect.outbound.elasticsearch.ElasticsearchOutboundMetadata
import com.aerospike.connect.outbound.elasticsearch.config.BulkRequestConfig
import com.aerospike.connect.outbound.elasticsearch.config.IndexOperationConfig
import com.aerospike.connect.outbound.format.BatchItem
import com.aerospike.connect.outbound.format.BytesOutboundRecord
import com.aerospike.connect.outbound.format.OutboundMetadata
import java.util.Base64

object ElasticsearchIndexOperation : AbstractElasticsearchBulkOperation<IndexOperation<PreSerializedJson>>() {
    override fun getBulkOperation(
        batchItem: BatchItem<ElasticsearchOutboundMetadata>,
        bulkRequestConfig: BulkRequestConfig,
    ): IndexOperation<PreSerializedJson> {
        // The cast throws ClassCastException if the formatter produced any other metadata type;
        // the internal type is needed for docId.
        val metadata = batchItem.formattedRecord.metadata as InternalElasticsearchOutboundMetadata
        return BulkOperation.Builder()
            .index { idx ->
                val formattedRecord = batchItem.formattedRecord
                validateFormattedRecord(formattedRecord)
                // With no docId the request carries no id, so Elasticsearch assigns one and
                // re-sending the same record creates another document.
                metadata.docId?.let { idx.id(it) }
                idx.index(getRoute(batchItem.outboundRoute))
                configureIndexOperationRouting(bulkRequestConfig, batchItem, idx)
                configureAerospikeWriteOperationMappingConfig(bulkRequestConfig, idx)

                // Validation runs before this cast, and the raw payload bytes become the document
                // body, wrapped in PreSerializedJson.
                idx.document(PreSerializedJson((formattedRecord as BytesOutboundRecord<*>).payload.get()))
                bulkRequestConfig.pipeline?.let { idx.pipeline(it) }
                bulkRequestConfig.requireAlias?.let { idx.requireAlias(it) }
                bulkRequestConfig.ifPrimaryTerm?.let { idx.ifPrimaryTerm(it) }
                bulkRequestConfig.ifSeqNo?.let { idx.ifSeqNo(it) }
                bulkRequestConfig.version?.let { idx.version(it) }
                bulkRequestConfig.versionType?.let { idx.versionType(it) }

                return@index idx
            }
            .build()
            .index()
    }

    private fun configureAerospikeWriteOperationMappingConfig(
        bulkRequestConfig: BulkRequestConfig,
        idx: IndexOperation.Builder<PreSerializedJson>
    ) {
        // as? yields null for any other mapping type, so dynamic templates are applied only when
        // the mapping is an IndexOperationConfig.
        val operationConfig =
            bulkRequestConfig.aerospikeWriteOperationMapping as? IndexOperationConfig
        operationConfig?.let { config ->
            config.dynamicTemplates?.let { idx.dynamicTemplates(it) }
        }
    }

    private fun configureIndexOperationRouting(
        bulkRequestConfig: BulkRequestConfig,
        batchItem: BatchItem<ElasticsearchOutboundMetadata>,
        idx: IndexOperation.Builder<PreSerializedJson>
    ): IndexOperation.Builder<PreSerializedJson> {
        // Routing stays unset when the config has none; otherwise the value comes from the dynamic
        // field source, and the lambda supplies Base64 of the record key digest as its default.
        bulkRequestConfig.routing?.let {
            @Suppress("UNCHECKED_CAST")
            val routingValue = it.extractValueFromDynamicFieldSource(batchItem as BatchItem<OutboundMetadata>) {
                // Default: Base64 of the record key digest
                return@extractValueFromDynamicFieldSource Base64.getEncoder().encodeToString(batchItem.record.metadata.key.digest)
            }
            // The builder is mutated in place, so the caller does not use the return value; a null
            // extracted value leaves routing unset.
            routingValue?.let { routing ->
                return idx.routing(routing) ?: idx
            }
        }

        return idx
    }
}
