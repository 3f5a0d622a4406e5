package com.aerospike.connect.outbound.batching.parser

import com.aerospike.connect.outbound.config.DynamicFieldSource
import com.aerospike.connect.outbound.config.DynamicFieldSourceSystemDefault
import com.aerospike.connect.outbound.format.BatchItem
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.parser.InbuiltBytesOutboundRecord
import jakarta.inject.Inject
import jakarta.inject.Singleton

/**
 * Gives the key of a batch from its items' keys: with a `system-default` message key the first item's
 * formatted key, with `none` no key.
 */
@Singleton
class BatchKeysFormatter @Inject constructor() {
    fun format(destinationIdSource: DynamicFieldSource, batchItems: List<BatchItem<OutboundMetadata>>): ByteArray? =
        if (destinationIdSource is DynamicFieldSourceSystemDefault) {
            (batchItems.first().formattedRecord as? InbuiltBytesOutboundRecord)?.key
        } else {
            null
        }
}
