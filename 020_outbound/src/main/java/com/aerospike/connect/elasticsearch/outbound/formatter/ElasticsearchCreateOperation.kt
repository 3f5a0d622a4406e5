/*
 * Builds an Elasticsearch create operation for one batch item, using the item's already formatted
 * payload bytes as the document body. The builder lambda sets the document id, the target index,
 * routing, dynamic templates and the optional per-operation settings from the bulk request config.
 * The wrapping BulkOperation is then built and its create variant is returned. Both private
 * helpers change the same builder in place, so their return values go unused.
 */
package com.aerospike.connect.elasticsearch.outbound.formatter

import co.elastic.clients.elasticsearch.core.bulk.BulkOperation
import co.elastic.clients.elasticsearch.core.bulk.CreateOperation
import com.aerospike.connect.elasticsearch.outbound.parser.InternalElasticsearchOutboundMetadata
import com.aerospike.connect.outbound.config.extractValueFromDynamicFieldSource
import com.aerospike.connect.outbound.elasticsearch.ElasticsearchOutboundMetadata
import com.aerospike.connect.outbound.elasticsearch.config.BulkRequestConfig
import com.aerospike.connect.outbound.elasticsearch.config.CreateOperationConfig
import com.aerospike.connect.outbound.format.BatchItem
import com.aerospike.connect.outbound.format.BytesOutboundRecord
import com.aerospike.connect.outbound.format.OutboundMetadata
import java.util.Base64

object ElasticsearchCreateOperation : AbstractElasticsearchBulkOperation<CreateOperation<PreSerializedJson>>() {
    override fun getBulkOperation(
        batchItem: BatchItem<ElasticsearchOutboundMetadata>,
        bulkRequestConfig: BulkRequestConfig
    ): CreateOperation<PreSerializedJson> {
        // Casting here throws ClassCastException if the formatted metadata is any other
        // ElasticsearchOutboundMetadata type.
        val metadata = batchItem.formattedRecord.metadata as InternalElasticsearchOutboundMetadata
        return BulkOperation.Builder().create { crt ->
            val formattedRecord = batchItem.formattedRecord
            validateFormattedRecord(formattedRecord)
            // With a null docId no id is set on the operation.
            metadata.docId?.let { crt.id(it) }
            crt.index(getRoute(batchItem.outboundRoute))
            configureCreateOperationRouting(bulkRequestConfig, batchItem, crt)
            configureAerospikeWriteOperationMappingConfig(bulkRequestConfig, crt)
            // The payload is passed on as raw bytes, so the formatted record must be a
            // BytesOutboundRecord or this cast throws.
            crt.document(PreSerializedJson((formattedRecord as BytesOutboundRecord).payload.get()))
            // Each optional setting below is applied only when configured; a null leaves that
            // field unset on the builder.
            bulkRequestConfig.pipeline?.let { crt.pipeline(it) }
            bulkRequestConfig.requireAlias?.let { crt.requireAlias(it) }
            bulkRequestConfig.ifPrimaryTerm?.let { crt.ifPrimaryTerm(it) }
            bulkRequestConfig.ifSeqNo?.let { crt.ifSeqNo(it) }
            bulkRequestConfig.version?.let { crt.version(it) }
            bulkRequestConfig.versionType?.let { crt.versionType(it) }
            crt
        }.build().create()
    }

    private fun configureAerospikeWriteOperationMappingConfig(
        bulkRequestConfig: BulkRequestConfig,
        crt: CreateOperation.Builder<PreSerializedJson>
    ) {
        val aerospikeWriteOperationMapping = bulkRequestConfig.aerospikeWriteOperationMapping
        // This is a safe cast: a mapping that is not a CreateOperationConfig, or one without
        // dynamic templates, leaves the builder unchanged.
        val operationConfig = aerospikeWriteOperationMapping as? CreateOperationConfig
        operationConfig?.dynamicTemplates?.let {
            crt.dynamicTemplates(it)
        }
    }

    /**
     * With no routing config, or when extraction yields null, crt is returned untouched and no
     * routing is set.
     */
    private fun configureCreateOperationRouting(
        bulkRequestConfig: BulkRequestConfig,
        batchItem: BatchItem<ElasticsearchOutboundMetadata>,
        crt: CreateOperation.Builder<PreSerializedJson>
    ): CreateOperation.Builder<PreSerializedJson> {
        // Falls back to the Base64-encoded record digest as the routing value.
        return bulkRequestConfig.routing?.extractValueFromDynamicFieldSource(
            batchItem as BatchItem<OutboundMetadata>
        ) {
            // A 20-byte digest, for example, encodes to 28 characters ending in one '='.
            Base64.getEncoder().encodeToString(batchItem.record.metadata.key.digest)
        }?.let {
            crt.routing(it)
        } ?: crt
    }
}
