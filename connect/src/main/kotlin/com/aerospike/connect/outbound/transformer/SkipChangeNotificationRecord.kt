package com.aerospike.connect.outbound.transformer

import com.aerospike.connect.outbound.ChangeNotificationMetadata
import com.aerospike.connect.outbound.ChangeNotificationRecord

/**
 * Returned by a custom transformer for a record that is not to be sent.
 */
class SkipChangeNotificationRecord(metadata: ChangeNotificationMetadata) :
    ChangeNotificationRecord(metadata, emptyMap())
