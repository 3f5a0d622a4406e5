/*
 * Base for batch formatters that requires a destination-id source in the dispatch config and
 * derives batch-level metadata from a batch's first record.
 */
package com.aerospike.connect.outbound.batching.parser

import com.aerospike.connect.outbound.config.DynamicFieldSource
import com.aerospike.connect.outbound.config.XdrExchangeDispatchConfig
import com.aerospike.connect.outbound.format.BatchFormatter
import com.aerospike.connect.outbound.format.BatchItem
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.kafka.KafkaOutboundMetadata
import com.aerospike.connect.outbound.pulsar.PulsarOutboundMetadata

abstract class BatchOutboundGeneratorBase(
    protected val xdrExchangeDispatchConfig: XdrExchangeDispatchConfig,
) : BatchFormatter<OutboundMetadata> {

    /**
     * Runs during construction, so a config with no destinationIdSource makes the subclass
     * constructor throw a plain Exception.
     */
    protected val destinationIdSource = xdrExchangeDispatchConfig.destinationIdSource
        ?: throw Exception(
            "expected one of the ${DynamicFieldSource::class.java.canonicalName} config, " +
                "got null"
        )

    /**
     * "Batch Metadata" needs to be added to the OutboundMetadata to be
     * included in the batch payload.
     */
    protected fun getBatchMetadata(
        records : List<BatchItem<*>>,
        batchKeyPayload: ByteArray?
    ) : OutboundMetadata {
        // the first record's metadata decides the metadata of the whole batch
        val firstRecordMetadata = records.first().formattedRecord.metadata
        // Kafka and Pulsar metadata are built anew from batchKeyPayload rather than copied from
        // the first record; any other metadata type is reused as is, and an empty records list
        // makes first() throw.
        return when (firstRecordMetadata) {
            is KafkaOutboundMetadata -> KafkaOutboundMetadata(batchKeyPayload)
            is PulsarOutboundMetadata -> PulsarOutboundMetadata(batchKeyPayload)
            else -> firstRecordMetadata
        }
    }
}
