package com.aerospike.connect.outbound.batching

import com.aerospike.connect.data.XdrRecordMetadata

/**
 * Decides which records enter a batch; the others are acknowledged without being sent.
 */
interface BatchFilter {
    fun shouldInclude(xdrRecordMetadata: XdrRecordMetadata): Boolean
}
