/*
 * Gives formatBatch a msgpack array header holding the item count, then each item's msgpack
 * payload with empty separator and end bytes, since the header alone tells a reader where the
 * array stops.
 */
package com.aerospike.connect.outbound.batching.parser

import com.aerospike.connect.outbound.config.XdrExchangeDispatchConfig
import com.aerospike.connect.outbound.format.BatchItem
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord
import jakarta.inject.Inject

/**
 * Formats a batch as one record holding a msgpack array of the records' msgpack values.
 */
class MessagePackBatchOutboundRecordGenerator @Inject constructor(
    xdrExchangeDispatchConfig: XdrExchangeDispatchConfig,
) : BatchOutboundGeneratorBase(xdrExchangeDispatchConfig) {
    /**
     * Example: three items give the one-byte fixarray header 0x93, followed directly by their
     * three payloads.
     */
    override fun format(batchItems: List<BatchItem<OutboundMetadata>>): List<OutboundRecord<OutboundMetadata>> =
        formatBatch(destinationIdSource, batchItems, "application/msgpack", msgpackArrayHeader(batchItems.size), ByteArray(0), ByteArray(0)) {
            getBatchMetadata(batchItems, it)
        }
}
