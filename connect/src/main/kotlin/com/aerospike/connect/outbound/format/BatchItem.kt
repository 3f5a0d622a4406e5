package com.aerospike.connect.outbound.format

import com.aerospike.connect.outbound.ChangeNotificationRecord
import com.aerospike.connect.outbound.routing.OutboundRoute

/**
 * One record of a batch: the change notification record, its formatted record and its route.
 */
open class BatchItem<T : OutboundMetadata>(
    val record: ChangeNotificationRecord,
    val formattedRecord: OutboundRecord<T>,
    val outboundRoute: OutboundRoute<*>,
)
