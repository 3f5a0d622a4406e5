package com.aerospike.connect.inbound.operation

import com.aerospike.client.Key
import com.aerospike.client.policy.WritePolicy

/**
 * Represents a single Aerospike pass through operation.
 *
 * @property key The [Key] of the record to perform the operation against.
 * @property writePolicy The [WritePolicy] to use for the operation.
 * @property payload The payload that will be passed through the pass through adapter without any processing.
 * @property ignoreErrorCodes Error codes that can be safely ignored.
 */
internal data class AerospikePassThroughOperation(
    override val key: Key,
    override val writePolicy: WritePolicy? = null,
    val payload: ByteArray,
    override val ignoreErrorCodes: Set<Int> = setOf()
) : AerospikeSingleRecordOperation {

    // The payload is compared by content rather than by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match, so an instance never equals an object of any other type, even one
        // with the same fields.
        if (javaClass != other?.javaClass) return false

        other as AerospikePassThroughOperation

        if (!payload.contentEquals(other.payload)) return false
        if (key != other.key) return false
        if (writePolicy != other.writePolicy) return false
        if (ignoreErrorCodes != other.ignoreErrorCodes) return false

        return true
    }

    /**
     * Must agree with equals: the payload is hashed by content, so operations holding equal bytes
     * in distinct arrays get the same hash. A null writePolicy contributes 0.
     */
    override fun hashCode(): Int {
        var result = payload.contentHashCode()
        result = 31 * result + key.hashCode()
        result = 31 * result + (writePolicy?.hashCode() ?: 0)
        result = 31 * result + ignoreErrorCodes.hashCode()
        return result
    }
}
