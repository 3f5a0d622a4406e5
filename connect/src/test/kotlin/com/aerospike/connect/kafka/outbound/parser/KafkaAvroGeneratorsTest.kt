/*
 * Builds Kafka Avro messages with the single-record and batch generators, which serialise through
 * Confluent KafkaAvroSerializer instances configured with this test's registry url. Messages are
 * decoded by checking their header and reading the datum. generate drives one record's metadata
 * and bins into the generator through BinMapHandlerDriver and returns the formatted record. read
 * checks the magic byte and the id that MockSchemaRegistry.forUrl holds for a subject. The batch
 * test feeds generated single records to the batch generator and reads the result as an array of a
 * union of the user and metadata schemas.
 */
package com.aerospike.connect.kafka.outbound.parser

import com.aerospike.client.policy.GenerationPolicy
import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Value
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.handler.BinMapHandlerDriver
import com.aerospike.connect.outbound.AerospikeOperation
import com.aerospike.connect.outbound.ChangeNotificationRecord
import com.aerospike.connect.outbound.batching.parser.BatchKeysFormatter
import com.aerospike.connect.outbound.config.DefaultXdrExchangeDispatchConfig
import com.aerospike.connect.outbound.config.DynamicFieldSourceSystemDefault
import com.aerospike.connect.outbound.format.BatchItem
import com.aerospike.connect.outbound.format.KafkaAvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.kafka.KafkaOutboundMetadata
import com.aerospike.connect.outbound.parser.AvroRecordOutboundRecordGenerator
import com.aerospike.connect.outbound.parser.InbuiltBytesOutboundRecord
import com.aerospike.connect.outbound.router.InternalOutboundRoute
import com.aerospike.connect.outbound.routing.OutboundRouteType
import io.confluent.kafka.schemaregistry.testutil.MockSchemaRegistry
import io.confluent.kafka.serializers.KafkaAvroSerializer
import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import org.apache.avro.Schema
import org.apache.avro.generic.GenericDatumReader
import org.apache.avro.generic.GenericRecord
import org.apache.avro.io.DecoderFactory

/**
 * Kafka Avro keys and values, one record at a time and in batches: Confluent's wire format (magic byte, the
 * registry's schema id, the Avro datum) with the key schema, the format's record schema (with the metadata
 * under its metadata key) and, for a delete, the metadata schema.
 */
class KafkaAvroGeneratorsTest {
    /**
     * The url is unique to this instance and is used both by the serializers and by read's
     * registry lookup.
     */
    private val url = "http://registry-${System.nanoTime()}"
    /**
     * The value schema embeds the metadata schema as field meta, matching metadataKey below.
     */
    private val schema = Schema.Parser().parse(
        """{"type": "record", "name": "User", "namespace": "example", "fields": [
             {"name": "name", "type": ["null", "string"], "default": null},
             {"name": "meta", "type": ${KafkaAvroOutboundRecordGenerator.metadataSchema()}}]}"""
    )
    /**
     * RecordNameStrategy registers values under the record's full name, so the value subject is
     * example.User rather than users-value.
     */
    private val format = KafkaAvroOutboundMessageFormatConfig(
        schemaText = schema.toString(), metadataKey = "meta", topic = "users",
        props = mapOf(
            "schema.registry.url" to url,
            "value.subject.name.strategy" to "io.confluent.kafka.serializers.subject.RecordNameStrategy",
        ),
    )
    /**
     * The key serializer keeps the default subject strategy, so keys are registered under
     * users-key.
     */
    private val keySerializer = KafkaAvroSerializer().apply { configure(format.props, true) }
    private val valueSerializer = KafkaAvroSerializer().apply { configure(format.props, false) }

    private fun metadata(key: String, operation: AerospikeOperation) = XdrRecordMetadata(
        0L, Key("test", "users", ByteArray(20), Value.StringValue(key)), operation, 1, 1, null, 0L,
        RecordExistsAction.UPDATE, GenerationPolicy.NONE,
    )

    private fun generate(key: String, bins: Map<String, Any?>, operation: AerospikeOperation): InbuiltBytesOutboundRecord {
        val generator = KafkaAvroOutboundRecordGenerator(schema, keySerializer, valueSerializer, "users", "meta", true)
        // The driver feeds the metadata and bins to the generator. The formatted key is then read
        // back and passed as the Kafka metadata key.
        BinMapHandlerDriver(metadata(key, operation), bins, generator).invokeHandler()
        return generator.getFormattedRecord(KafkaOutboundMetadata(generator.getFormattedKey()), emptySet()) as InbuiltBytesOutboundRecord
    }

    /** The datum after the wire format's header, read with [readSchema]; checks the header's schema id. */
    private fun read(bytes: ByteArray, readSchema: Schema, subject: String, writeSchema: Schema = readSchema): Any {
        assertEquals(0, bytes[0].toInt())
        // The id in bytes 1 to 4, read big-endian as ByteBuffer reads by default, must equal the
        // id registered for the subject and writer schema.
        assertEquals(MockSchemaRegistry.forUrl(url).getId(subject, writeSchema), ByteBuffer.wrap(bytes, 1, 4).int)
        // Resolves the datum from writeSchema to readSchema, starting after the 5-byte header.
        return GenericDatumReader<Any>(writeSchema, readSchema)
            .read(null, DecoderFactory.get().binaryDecoder(bytes, 5, bytes.size - 5, null))
    }

    @Test
    fun `a write and a delete are serialised with their schemas' registry ids`() {
        val write = generate("u1", mapOf("name" to "Ann"), AerospikeOperation.WRITE)
        val value = read(write.value, schema, "example.User") as GenericRecord
        assertEquals("Ann", value["name"].toString())
        assertEquals("write", (value["meta"] as GenericRecord)["msg"].toString())
        val key = read(write.key!!, AvroRecordOutboundRecordGenerator.keySchema, "users-key") as GenericRecord
        assertEquals("u1", key["userKey"].toString())
        // The Kafka metadata carries the same key bytes as the message key.
        assertContentEquals(write.key, (write.metadata as KafkaOutboundMetadata).key)

        // A durable delete with no bins gives a value that is the metadata record alone,
        // registered under its full name.
        val delete = generate("u1", emptyMap(), AerospikeOperation.DURABLE_DELETE)
        val metadataSchema = KafkaAvroOutboundRecordGenerator.metadataSchema()
        val deleted = read(delete.value, metadataSchema, "com.aerospike.connect.AerospikeOutboundMetadata") as GenericRecord
        assertEquals(listOf("delete", true), listOf(deleted["msg"].toString(), deleted["durable"]))
    }

    @Test
    fun `a batch is one array of its writes and deletes, keyed by its first record`() {
        val records = listOf("u1" to AerospikeOperation.WRITE, "u2" to AerospikeOperation.DELETE).map { (key, op) ->
            val bins = if (op == AerospikeOperation.WRITE) mapOf("name" to key) else emptyMap()
            // Each batch item pairs a change notification built from the same metadata with the
            // single record generated for it.
            val cnr = ChangeNotificationRecord(XdrRecordMetadata.toChangeNotificationMetadata(metadata(key, op)), bins)
            BatchItem<OutboundMetadata>(cnr, generate(key, bins, op), InternalOutboundRoute(OutboundRouteType.TOPIC, "users"))
        }
        val dispatchConfig = DefaultXdrExchangeDispatchConfig(messageFormat = format, destinationIdSource = DynamicFieldSourceSystemDefault())
        val batch = KafkaAvroBatchOutboundRecordGenerator(format, keySerializer, valueSerializer, BatchKeysFormatter(), dispatchConfig)
            .format(records).single() as InbuiltBytesOutboundRecord

        // A write is a User record and a delete is a metadata record, so items are read as a union
        // of the two. The array schema is registered under subject array.
        val arraySchema = Schema.createArray(Schema.createUnion(schema, KafkaAvroOutboundRecordGenerator.metadataSchema()))
        val items = read(batch.value, arraySchema, "array") as List<*>
        // A write holds its metadata under the metadata key, a delete is the metadata.
        val metadata = items.map { item -> (item as GenericRecord).let { if (it.hasField("meta")) it["meta"] else it } as GenericRecord }
        assertEquals(listOf("u1:write", "u2:delete"), metadata.map { "${it["userKey"]}:${it["msg"]}" })
        // The batch key equals the message key of the first item's record.
        assertContentEquals(records.first().formattedRecord.let { (it as InbuiltBytesOutboundRecord).key }, batch.key)
    }
}
