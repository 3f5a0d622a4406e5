package com.aerospike.connect.outbound

import com.aerospike.client.Key
import com.aerospike.client.policy.GenerationPolicy
import com.aerospike.client.policy.RecordExistsAction
import java.util.Optional

/**
 * Metadata of an Aerospike change notification: the record's key, the operation and the record's
 * generation, last update time and expiry time (epoch seconds, 0 when it never expires).
 */
class ChangeNotificationMetadata(
    val key: Key,
    val operation: AerospikeOperation,
    generation: Int?,
    lastUpdateTimeMs: Long?,
    expiryTime: Int?,
    val recordExistsAction: RecordExistsAction,
    val generationPolicy: GenerationPolicy,
) {
    val generation: Optional<Int> = Optional.ofNullable(generation)
    val lastUpdateTimeMs: Optional<Long> = Optional.ofNullable(lastUpdateTimeMs)
    val expiryTime: Optional<Int> = Optional.ofNullable(expiryTime)

    /**
     * Seconds the record has left to live, from [expiryTime]; -1 when it never expires.
     */
    val timeToLive: Optional<Int>
        get() = expiryTime.map { if (it == 0) -1 else it - (System.currentTimeMillis() / 1000).toInt() }

    override fun toString(): String =
        "ChangeNotificationMetadata(key=$key, operation=$operation, generation=$generation, " +
            "lastUpdateTimeMs=$lastUpdateTimeMs, expiryTime=$expiryTime, " +
            "recordExistsAction=$recordExistsAction, generationPolicy=$generationPolicy)"
}
