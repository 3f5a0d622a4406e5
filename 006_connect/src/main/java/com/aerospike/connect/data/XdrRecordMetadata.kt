package com.aerospike.connect.data

import com.aerospike.client.policy.GenerationPolicy
import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.connect.outbound.AerospikeOperation
import com.aerospike.connect.outbound.ChangeNotificationMetadata
import com.aerospike.connect.outbound.ChangeNotificationRecord
import com.aerospike.connect.outbound.parser.Header
import java.io.Serializable
import lombok.Generated

class XdrRecordMetadata(
    val payloadSize: Long,
    val key: Key,
    val operation: AerospikeOperation,

    val nBins: Int,

    /**
     * Records generation.
     */
    val generation: Int?,

    val timeToLive: Int?,

    val lastUpdateTimeMs: Long?,

    val recordExistsAction: RecordExistsAction,

    val generationPolicy: GenerationPolicy,
) : Serializable {

    constructor(payloadSize: Long, header: Header, key: Key) : this(
        payloadSize, key,
        when {
            header.isInfo2Write -> AerospikeOperation.WRITE
            header.isInfo2Delete -> AerospikeOperation.DELETE
            header.isInfo2DurableDelete -> AerospikeOperation.DURABLE_DELETE
            else -> throw Exception("Unknown header info2=${header.info2}")
        },
        header.numberOfOps.toInt(),
        if (header.generation != 0) header.generation else null,
        if (header.timeToLive != 0) header.timeToLive else null,
        key.lastUpdateTimeMs,
        header.getRecordExistsAction(),
        header.getGenerationPolicy(),
    )

    /**
     * Expiry time in epoch seconds computed from [timeToLive]; a TTL of `-1` maps to `0`.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    val expiryTime = ttl2expiry(timeToLive)

    private fun ttl2expiry(ttl: Int?): Int? {
        if (ttl == null) return null
        return if (ttl == -1) 0 else (System.currentTimeMillis() / 1000 + ttl).toInt()
    }

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is XdrRecordMetadata) return false
        if (payloadSize != other.payloadSize) return false
        if (key != other.key) return false
        if (operation != other.operation) return false
        if (nBins != other.nBins) return false
        if (generation != other.generation) return false
        if (timeToLive != other.timeToLive) return false
        if (lastUpdateTimeMs != other.lastUpdateTimeMs) return false
        if (recordExistsAction != other.recordExistsAction) return false
        if (generationPolicy != other.generationPolicy) return false
        return expiryTime == other.expiryTime
    }

    @Generated
    override fun hashCode(): Int {
        var result = payloadSize.hashCode()
        result = 31 * result + key.hashCode()
        result = 31 * result + operation.hashCode()
        result = 31 * result + nBins
        result = 31 * result + (generation ?: 0)
        result = 31 * result + (timeToLive ?: 0)
        result = 31 * result + (lastUpdateTimeMs?.hashCode() ?: 0)
        result = 31 * result + recordExistsAction.hashCode()
        result = 31 * result + generationPolicy.hashCode()
        result = 31 * result + (expiryTime ?: 0)
        return result
    }

    @Generated
    override fun toString(): String {
        return "XdrRecordMetadata(payloadSize=$payloadSize, key=$key, operation=$operation, nBins=$nBins, " +
            "generation=$generation, timeToLive=$timeToLive, lastUpdateTimeMs=$lastUpdateTimeMs, " +
            "recordExistsAction=$recordExistsAction, generationPolicy=$generationPolicy, expiryTime=$expiryTime)"
    }

    companion object {
        private const val serialVersionUID = 5551965503757583082L

        fun from(record: ChangeNotificationRecord): XdrRecordMetadata {
            return XdrRecordMetadata(
                0L,
                Key.from(record.metadata.key),
                record.metadata.operation,
                record.bins.size,
                record.metadata.generation.orElse(null),
                record.metadata.timeToLive.orElse(null),
                record.metadata.lastUpdateTimeMs.orElse(null),
                record.metadata.recordExistsAction,
                record.metadata.generationPolicy,
            )
        }

        fun toChangeNotificationMetadata(metadata: XdrRecordMetadata): ChangeNotificationMetadata {
            return ChangeNotificationMetadata(
                metadata.key.toAerospikeKey(),
                metadata.operation,
                metadata.generation,
                metadata.lastUpdateTimeMs,
                metadata.expiryTime,
                metadata.recordExistsAction,
                metadata.generationPolicy,
            )
        }
    }
}
