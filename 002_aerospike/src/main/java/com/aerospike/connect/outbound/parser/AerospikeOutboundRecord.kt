/*
 * Carries one record's operation, key and bins, and hands the parent a null key, an empty payload
 * and the octet-stream media type, so it carries no serialized bytes of its own.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.client.Bin
import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.AerospikeOperation
import com.aerospike.connect.outbound.format.OutboundMetadata

class AerospikeOutboundRecord(
    val operation: AerospikeOperation,
    val recordKey: Key,
    val bins: List<Bin> = listOf(),
    outboundMetadata: OutboundMetadata
) : InbuiltBytesOutboundRecord(null, "".toByteArray(), mediaType, outboundMetadata) {

    companion object {
        private const val mediaType = "application/octet-stream"
    }

    fun isWrite() = operation == AerospikeOperation.WRITE

    /**
     * Delegates to the operation itself, unlike the two neighbouring predicates, which compare
     * against one exact enum constant.
     */
    fun isDelete(): Boolean = operation.isDelete()

    fun isDurableDelete() = operation == AerospikeOperation.DURABLE_DELETE
}
