package com.aerospike.connect.outbound

/**
 * An Aerospike change notification: its metadata and the record's bins.
 */
open class ChangeNotificationRecord(
    val metadata: ChangeNotificationMetadata,
    val bins: Map<String, Any?>,
) {
    override fun toString(): String = "ChangeNotificationRecord(metadata=$metadata, bins=$bins)"
}
