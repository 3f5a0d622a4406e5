package com.aerospike.connect.outbound.format

/**
 * Formats a batch of records into the records sent to the destination.
 */
interface BatchFormatter<T : OutboundMetadata> {
    fun format(batchItems: List<BatchItem<T>>): List<OutboundRecord<T>>
}
