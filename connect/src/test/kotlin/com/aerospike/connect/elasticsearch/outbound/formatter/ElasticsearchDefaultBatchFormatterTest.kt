/*
 * Feeds ElasticsearchDefaultBatchFormatter a two-item batch, a write of a1 and a delete of d1,
 * both routed to index people. For each write-operation mapping it checks the NDJSON lines of the
 * one bulk request the formatter returns. Every part of each bulk operation is serialised with the
 * client's Jackson JSONP mapper, so the expected strings are exact JSON text, key order included.
 */
package com.aerospike.connect.elasticsearch.outbound.formatter

import co.elastic.clients.json.jackson.JacksonJsonpMapper
import com.aerospike.client.Key
import com.aerospike.client.Value
import com.aerospike.client.policy.GenerationPolicy
import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.connect.elasticsearch.outbound.parser.InternalElasticsearchOutboundMetadata
import com.aerospike.connect.outbound.AerospikeOperation
import com.aerospike.connect.outbound.ChangeNotificationMetadata
import com.aerospike.connect.outbound.ChangeNotificationRecord
import com.aerospike.connect.outbound.elasticsearch.ElasticsearchOutboundMetadata
import com.aerospike.connect.outbound.elasticsearch.ElasticsearchOutboundRoute
import com.aerospike.connect.outbound.elasticsearch.config.BulkRequestConfig
import com.aerospike.connect.outbound.elasticsearch.config.CreateOperationConfig
import com.aerospike.connect.outbound.elasticsearch.config.IndexOperationConfig
import com.aerospike.connect.outbound.elasticsearch.config.UpdateOperationConfig
import com.aerospike.connect.outbound.elasticsearch.config.WriteOperationConfig
import com.aerospike.connect.outbound.elasticsearch.format.ElasticsearchOutboundRecord
import com.aerospike.connect.outbound.format.BatchItem
import com.aerospike.connect.outbound.format.DefaultBytesOutboundRecord
import java.io.ByteArrayOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * How the default batch formatter maps a batch of Aerospike writes and deletes onto the operations of one
 * Elasticsearch bulk request, per `aerospike-write-operation-mapping`.
 */
class ElasticsearchDefaultBatchFormatterTest {
    private val jsonpMapper = JacksonJsonpMapper()

    /**
     * The id serves as the user key, in the JSON body and in
     * InternalElasticsearchOutboundMetadata, and the expected `_id` values equal it. The route
     * supplies the index name.
     */
    private fun item(id: String, operation: AerospikeOperation) = BatchItem<ElasticsearchOutboundMetadata>(
        ChangeNotificationRecord(
            ChangeNotificationMetadata(Key("test", "users", Value.get(id)), operation, 1, 0L, 0,
                RecordExistsAction.UPDATE, GenerationPolicy.NONE),
            emptyMap(),
        ),
        DefaultBytesOutboundRecord("""{"name":"$id"}""".toByteArray(), "application/json",
            InternalElasticsearchOutboundMetadata(id)),
        ElasticsearchOutboundRoute("people"),
    )

    /** The bulk request's NDJSON lines for a write of a1 and a delete of d1. */
    private fun format(mapping: WriteOperationConfig): List<String> {
        // Only the write-operation mapping is set; every other option is null and the last flag is
        // false.
        val config = BulkRequestConfig(mapping, null, null, null, null, null, null, null, null, null, null, false)
        // single() requires the batch to yield exactly one outbound record, and the cast fails if
        // that record is not an ElasticsearchOutboundRecord.
        val record = ElasticsearchDefaultBatchFormatter(config)
            .format(listOf(item("a1", AerospikeOperation.WRITE), item("d1", AerospikeOperation.DELETE)))
            .single() as ElasticsearchOutboundRecord
        // filterNotNull drops parts an operation does not have. A write gives an action line and a
        // document line, a delete only its action line, so this batch yields three lines.
        return record.bulkRequest.operations().flatMap { op ->
            op._serializables().asSequence().filterNotNull().map { part ->
                ByteArrayOutputStream().also { out ->
                    jsonpMapper.jsonProvider().createGenerator(out).use { jsonpMapper.serialize(part, it) }
                }.toString()
            }.toList()
        }
    }

    @Test
    fun `writes become index, create or update operations with their options, deletes delete operations`() {
        // The delete line is expected unchanged under every mapping, since the mapping only shapes
        // writes.
        val delete = """{"delete":{"_id":"d1","_index":"people"}}"""
        // The config map's entries appear as dynamic_templates in the action line of index and
        // create.
        assertEquals(
            listOf("""{"index":{"_id":"a1","_index":"people","dynamic_templates":{"name":"keyword"}}}""",
                """{"name":"a1"}""", delete),
            format(IndexOperationConfig(mapOf("name" to "keyword"))),
        )
        assertEquals(
            listOf("""{"create":{"_id":"a1","_index":"people","dynamic_templates":{"name":"text"}}}""",
                """{"name":"a1"}""", delete),
            format(CreateOperationConfig(mapOf("name" to "text"))),
        )
        // Update wraps the body in doc. retry_on_conflict goes on the action line, and
        // doc_as_upsert goes beside doc.
        assertEquals(
            listOf("""{"update":{"_id":"a1","_index":"people","retry_on_conflict":3}}""",
                """{"doc":{"name":"a1"},"doc_as_upsert":true}""", delete),
            format(UpdateOperationConfig(docAsUpsert = true, retryOnConflict = 3)),
        )
        // Element 1 is the update's body line, which has no doc_as_upsert when the default config
        // is used.
        assertEquals("""{"doc":{"name":"a1"}}""", format(UpdateOperationConfig())[1], "no upsert unless configured")
    }
}
