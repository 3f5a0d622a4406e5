package com.aerospike.connect.kafka.outbound.parser

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.handler.BinMapHandlerDriver
import com.aerospike.connect.outbound.batching.parser.BatchKeysFormatter
import com.aerospike.connect.outbound.batching.parser.BatchOutboundGeneratorBase
import com.aerospike.connect.outbound.config.XdrExchangeDispatchConfig
import com.aerospike.connect.outbound.format.BatchItem
import com.aerospike.connect.outbound.format.KafkaAvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord
import com.aerospike.connect.outbound.parser.InbuiltBytesOutboundRecord
import io.confluent.kafka.serializers.KafkaAvroSerializer
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData

/**
 * Formats a batch as one Kafka Avro record: an Avro array of the batch's records as
 * [KafkaAvroOutboundRecordGenerator] makes them (a write in the format's record schema, a delete in the
 * metadata schema), serialized by the value serializer under the format's registry topic. The batch key is
 * the one [BatchKeysFormatter] gives for the message key source.
 */
class KafkaAvroBatchOutboundRecordGenerator(
    private val formatConfig: KafkaAvroOutboundMessageFormatConfig,
    private val keySerializer: KafkaAvroSerializer,
    private val valueSerializer: KafkaAvroSerializer,
    private val batchKeysFormatter: BatchKeysFormatter,
    xdrExchangeDispatchConfig: XdrExchangeDispatchConfig,
) : BatchOutboundGeneratorBase(xdrExchangeDispatchConfig) {
    private val batchSchema = Schema.createArray(
        Schema.createUnion(formatConfig.avroSchema, KafkaAvroOutboundRecordGenerator.metadataSchema())
    )

    override fun format(batchItems: List<BatchItem<OutboundMetadata>>): List<OutboundRecord<OutboundMetadata>> {
        val generator = KafkaAvroOutboundRecordGenerator(
            formatConfig.avroSchema, keySerializer, valueSerializer, formatConfig.topic,
            formatConfig.metadataKey, formatConfig.stringifyMapKeys
        )
        val values = batchItems.map {
            BinMapHandlerDriver(XdrRecordMetadata.from(it.record), it.record.bins, generator).invokeHandler()
            generator.value
        }
        val value = valueSerializer.serialize(formatConfig.topic, GenericData.Array(batchSchema, values))
        val key = batchKeysFormatter.format(destinationIdSource, batchItems)
        return listOf(InbuiltBytesOutboundRecord(key, value, "application/avro", getBatchMetadata(batchItems, key)))
    }

    companion object {
        /**
         * Checks the format's schema: the record schema [KafkaAvroOutboundRecordGenerator] takes, each
         * batch being an array of such records.
         */
        fun assertSchemaValid(schema: Schema, metadataKey: String?) =
            KafkaAvroOutboundRecordGenerator.assertSchemaValid(schema, metadataKey)
    }
}
