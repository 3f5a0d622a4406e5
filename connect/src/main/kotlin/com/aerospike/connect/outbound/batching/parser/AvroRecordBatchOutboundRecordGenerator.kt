package com.aerospike.connect.outbound.batching.parser

import com.aerospike.connect.outbound.config.XdrExchangeDispatchConfig
import com.aerospike.connect.outbound.format.BatchItem
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord
import com.aerospike.connect.outbound.parser.AvroRecordOutboundRecordGenerator
import jakarta.inject.Inject
import org.apache.avro.Schema

/**
 * Formats a batch as one record holding an Avro array (one block) of the records' Avro record datums.
 */
class AvroRecordBatchOutboundRecordGenerator @Inject constructor(
    xdrExchangeDispatchConfig: XdrExchangeDispatchConfig,
) : BatchOutboundGeneratorBase(xdrExchangeDispatchConfig) {
    override fun format(batchItems: List<BatchItem<OutboundMetadata>>): List<OutboundRecord<OutboundMetadata>> =
        formatBatch(destinationIdSource, batchItems, "application/avro", avroArrayBlockHeader(batchItems.size), ByteArray(0), byteArrayOf(0)) {
            getBatchMetadata(batchItems, it)
        }

    companion object {
        /**
         * Checks a batch schema: an array of the schema AvroRecordOutboundRecordGenerator takes.
         */
        fun assertSchemaValid(schema: Schema) = AvroRecordOutboundRecordGenerator.assertSchemaValid(schema.elementType)
    }
}
