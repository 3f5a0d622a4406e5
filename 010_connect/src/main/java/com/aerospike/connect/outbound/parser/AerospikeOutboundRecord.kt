/*
 * Wraps one Aerospike change event (operation, key, optional metadata and bins) as an outbound
 * record, and classifies it as a write or a delete from its operation.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.client.Bin
import com.aerospike.connect.aerospike.AerospikeOperation
import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Metadata

/**
 * Generic Outbound Record
 */
data class AerospikeOutboundRecord(val operation: AerospikeOperation, val key: Key, val metadata: Metadata?,
                                   val bins: List<Bin> = listOf()) : OutboundRecord {
    fun write(): Boolean = !delete()

    fun delete(): Boolean = operation.delete()
    /**
     * Only DURABLE_DELETE counts here, while delete() defers to the operation itself.
     */
    fun durableDelete(): Boolean = operation == AerospikeOperation.DURABLE_DELETE
}
