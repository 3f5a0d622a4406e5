/*
 * Hands formatBatch the bytes "[", "," and "]" so the items' flat JSON payloads, kept in batch
 * order, are joined into the single "application/json" record; getBatchMetadata then builds its
 * metadata from the key formatBatch picked.
 */
package com.aerospike.connect.outbound.batching.parser

import com.aerospike.connect.outbound.config.XdrExchangeDispatchConfig
import com.aerospike.connect.outbound.format.BatchItem
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord
import jakarta.inject.Inject

/**
 * Formats a batch as one record holding a JSON array of the records' flat JSON documents.
 */
class FlatJsonBatchOutboundRecordGenerator @Inject constructor(
    xdrExchangeDispatchConfig: XdrExchangeDispatchConfig,
) : BatchOutboundGeneratorBase(xdrExchangeDispatchConfig) {
    /**
     * Example: item payloads {"a":1} and {"b":2} become the payload [{"a":1},{"b":2}].
     */
    override fun format(batchItems: List<BatchItem<OutboundMetadata>>): List<OutboundRecord<OutboundMetadata>> =
        formatBatch(destinationIdSource, batchItems, "application/json", "[".toByteArray(), ",".toByteArray(), "]".toByteArray()) {
            getBatchMetadata(batchItems, it)
        }
}
