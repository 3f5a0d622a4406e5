/*
 * Carries the raw XDR payload bytes and a set of error codes to ignore, alongside the metadata and
 * bins of a change notification. The second constructor copies the metadata and bins from an
 * existing record.
 */
package com.aerospike.connect.xdr.proxy.formatter

import com.aerospike.connect.outbound.ChangeNotificationMetadata
import com.aerospike.connect.outbound.ChangeNotificationRecord

class PayloadChangeNotificationRecord: ChangeNotificationRecord {
    val xdrPayload: ByteArray
    val ignoreErrorCodes: Set<Int>

    constructor(
        xdrPayload: ByteArray,
        metadata: ChangeNotificationMetadata,
        bins: Map<String, Any?>,
        ignoreErrorCodes: Set<Int>
    ) : super(metadata, bins) {
        this.xdrPayload = xdrPayload
        this.ignoreErrorCodes = ignoreErrorCodes
    }

    constructor(
        xdrPayload: ByteArray,
        changeNotificationRecord: ChangeNotificationRecord,
        ignoreErrorCodes: Set<Int>
    ) : this(
        xdrPayload,
        changeNotificationRecord.metadata,
        changeNotificationRecord.bins,
        ignoreErrorCodes
    )
}
