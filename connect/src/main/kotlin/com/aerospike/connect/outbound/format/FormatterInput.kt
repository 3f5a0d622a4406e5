package com.aerospike.connect.outbound.format

import com.aerospike.connect.outbound.ChangeNotificationRecord
import com.aerospike.connect.outbound.routing.OutboundRoute

/**
 * What a custom formatter formats: the change notification record, the record as the inbuilt format
 * formatted it and the route it goes to.
 */
interface FormatterInput<T : OutboundMetadata> {
    val record: ChangeNotificationRecord
    val formattedRecord: OutboundRecord<T>
    val outboundRoute: OutboundRoute<*>
}
