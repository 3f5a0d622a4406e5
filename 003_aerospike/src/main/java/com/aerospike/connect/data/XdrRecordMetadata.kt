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
    val generation: Int?,
    val timeToLive: Int?,
    val lastUpdateTimeMs: Long?,
    val recordExistsAction: RecordExistsAction,
    val generationPolicy: GenerationPolicy,
) : Serializable {

    val expiryTime: Int? = ttl2expiry(timeToLive)

    constructor(payloadSize: Long, header: Header, key: Key) : this(
        payloadSize,
        key,
        when {
            header.isInfo2Write -> AerospikeOperation.WRITE
            header.isInfo2Delete -> AerospikeOperation.DELETE
            header.isInfo2DurableDelete -> AerospikeOperation.DURABLE_DELETE
            else -> throw Exception("Unknown header info2=${header.info2}")
        },
        header.numberOfOps,
        if (header.generation != 0) header.generation else null,
        if (header.timeToLive != 0) header.timeToLive else null,
        key.lastUpdateTimeMs,
        header.recordExistsAction,
        header.generationPolicy
    )

    companion object {

        private const val serialVersionUID = 5551965503757583082L

        fun from(record: ChangeNotificationRecord): XdrRecordMetadata {
            val aerospikeKey = record.metadata.key
            val key = Key.from(aerospikeKey)
            val operation = record.metadata.operation
            val nBins = record.bins.size
            val generation = record.metadata.generation.orElse(null)
            val timeToLive = record.metadata.timeToLive.orElse(null)
            val lastUpdateTimeMs = record.metadata.lastUpdateTimeMs.orElse(null)
            val recordExistsAction = record.metadata.recordExistsAction
            val generationPolicy = record.metadata.generationPolicy

            return XdrRecordMetadata(
                payloadSize = 0,
                key,
                operation,
                nBins,
                generation,
                timeToLive,
                lastUpdateTimeMs,
                recordExistsAction,
                generationPolicy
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
                metadata.generationPolicy
            )
        }
    }

    // Turns a relative TTL in seconds into an absolute expiry in epoch seconds; -1 maps to 0.
    private fun ttl2expiry(ttl: Int?): Int? {
        if (ttl == null) {
            return null
        }
        if (ttl.toInt() == -1) {
            return 0
        }
        return (System.currentTimeMillis() / 1000L + ttl).toInt()
    }

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is XdrRecordMetadata) {
            return false
        }
        if (payloadSize != other.payloadSize) {
            return false
        }
        if (key != other.key) {
            return false
        }
        if (operation != other.operation) {
            return false
        }
        if (nBins != other.nBins) {
            return false
        }
        if (generation != other.generation) {
            return false
        }
        if (timeToLive != other.timeToLive) {
            return false
        }
        if (lastUpdateTimeMs != other.lastUpdateTimeMs) {
            return false
        }
        if (recordExistsAction != other.recordExistsAction) {
            return false
        }
        if (generationPolicy != other.generationPolicy) {
            return false
        }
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
}
