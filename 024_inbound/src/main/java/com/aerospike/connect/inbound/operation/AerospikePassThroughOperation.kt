package com.aerospike.connect.inbound.operation

import com.aerospike.client.Key
import com.aerospike.client.policy.WritePolicy

import lombok.Generated

/**
 * Operation carrying a raw payload for a single record.
 */
data class AerospikePassThroughOperation(
    private val key: Key,
    private val writePolicy: WritePolicy? = null,
    val payload: ByteArray,

    /**
     * Errors to ignore.
     */
    private val ignoreErrorCodes: Set<Int> = setOf()
) : AerospikeSingleRecordOperation {

    override fun getKey(): Key = key

    override fun getWritePolicy(): WritePolicy? = writePolicy

    override fun getIgnoreErrorCodes(): Set<Int> = ignoreErrorCodes

    // The payload is compared by content, not by array identity.
    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AerospikePassThroughOperation

        if (!payload.contentEquals(other.payload)) return false
        if (key != other.key) return false
        if (writePolicy != other.writePolicy) return false
        if (ignoreErrorCodes != other.ignoreErrorCodes) return false

        return true
    }

    @Generated
    override fun hashCode(): Int {
        var result = payload.contentHashCode()
        result = 31 * result + key.hashCode()
        result = 31 * result + (writePolicy?.hashCode() ?: 0)
        result = 31 * result + ignoreErrorCodes.hashCode()
        return result
    }
}
