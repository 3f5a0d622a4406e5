/*
 * Builds an Elasticsearch bulk update operation for one batch item, sending the record's formatted
 * JSON payload as the partial document. getBulkOperation sets the id and index, then hands the
 * same UpdateOperation.Builder to a routing helper and to a mapping helper, which also installs
 * the update action. Only after that does it copy the non-null alias, sequence and version
 * settings. Unlike the index operation, this one sets no pipeline and requires a document id.
 */
package com.aerospike.connect.elasticsearch.outbound.formatter

import co.elastic.clients.elasticsearch.core.bulk.BulkOperation
import co.elastic.clients.elasticsearch.core.bulk.UpdateOperation
import com.aerospike.connect.elasticsearch.outbound.parser.InternalElasticsearchOutboundMetadata
import com.aerospike.connect.outbound.config.extractValueFromDynamicFieldSource
import com.aerospike.connect.outbound.elasticsearch.ElasticsearchOutboundMetadata
import com.aerospike.connect.outbound.elasticsearch.config.BulkRequestConfig
import com.aerospike.connect.outbound.elasticsearch.config.UpdateOperationConfig
import com.aerospike.connect.outbound.format.BatchItem
import com.aerospike.connect.outbound.format.BytesOutboundRecord
import com.aerospike.connect.outbound.format.OutboundMetadata
import java.util.Base64

object ElasticsearchUpdateOperation : AbstractElasticsearchBulkOperation<UpdateOperation<Any, PreSerializedJson>>() {
    override fun getBulkOperation(
        batchItem: BatchItem<ElasticsearchOutboundMetadata>,
        bulkRequestConfig: BulkRequestConfig,
    ): UpdateOperation<Any, PreSerializedJson> {
        // The cast throws ClassCastException for any other metadata type; the internal type is
        // needed for docId.
        val metadata = batchItem.formattedRecord.metadata as InternalElasticsearchOutboundMetadata
        // docId!! inside the lambda throws NullPointerException when the record has no document
        // id, because an update must target an existing id.
        return BulkOperation.Builder()
            .update { updt ->
                updt.id(metadata.docId!!)
                updt.index(getRoute(batchItem.outboundRoute))
                configureUpdateOperationRouting(bulkRequestConfig, batchItem, updt)
                configureAerospikeWriteOperationMappingConfig(bulkRequestConfig, batchItem, updt)
                bulkRequestConfig.requireAlias?.let { updt.requireAlias(it) }
                bulkRequestConfig.ifPrimaryTerm?.let { updt.ifPrimaryTerm(it) }
                bulkRequestConfig.ifSeqNo?.let { updt.ifSeqNo(it) }
                bulkRequestConfig.version?.let { updt.version(it) }
                bulkRequestConfig.versionType?.let { updt.versionType(it) }
                return@update updt
            }
            .build()
            .update()
    }

    private fun configureAerospikeWriteOperationMappingConfig(
        bulkRequestConfig: BulkRequestConfig,
        batchItem: BatchItem<ElasticsearchOutboundMetadata>,
        updt: UpdateOperation.Builder<Any, PreSerializedJson>
    ) {
        // For any other mapping type this is null, so docAsUpsert and retryOnConflict stay unset,
        // but the doc is still attached.
        val operationConfig =
            bulkRequestConfig.aerospikeWriteOperationMapping as? UpdateOperationConfig

        val formattedRecord = batchItem.formattedRecord
        // Validation runs before the unchecked cast to BytesOutboundRecord inside the action
        // lambda.
        validateFormattedRecord(formattedRecord)
        // The payload is merged into the stored document, and when docAsUpsert is true it also
        // becomes the whole document if none exists yet.
        updt.action { uab ->
            operationConfig?.docAsUpsert?.let { uab.docAsUpsert(it) }
            @Suppress("UNCHECKED_CAST")
            uab.doc(
                PreSerializedJson(
                    (formattedRecord as BytesOutboundRecord<ElasticsearchOutboundMetadata>).payload.get()
                )
            )
            return@action uab
        }
        // This is set on the outer operation builder rather than the action, and only when an
        // UpdateOperationConfig supplies it.
        operationConfig?.retryOnConflict?.let { updt.retryOnConflict(it) }
    }

    private fun configureUpdateOperationRouting(
        bulkRequestConfig: BulkRequestConfig,
        batchItem: BatchItem<ElasticsearchOutboundMetadata>,
        updt: UpdateOperation.Builder<Any, PreSerializedJson>
    ): UpdateOperation.Builder<Any, PreSerializedJson> {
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
                return updt.routing(routing) ?: updt
            }
        }
        return updt
    }
}
