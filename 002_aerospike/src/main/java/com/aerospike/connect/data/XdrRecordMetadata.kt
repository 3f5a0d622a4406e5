/*
 * Holds serializable metadata for one changed record, built either from a parsed header plus key
 * or from a change-notification record, and converts back to change-notification metadata. Both
 * creation paths go through the primary constructor, whose init block stores the body properties
 * and derives expiryTime from timeToLive using the clock at construction time. equals and hashCode
 * compare all stored values, expiryTime included, so two instances built from the same TTL in
 * different seconds are unequal.
 */
package com.aerospike.connect.data

import com.aerospike.client.policy.GenerationPolicy
import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.connect.outbound.AerospikeOperation
import com.aerospike.connect.outbound.ChangeNotificationMetadata
import com.aerospike.connect.outbound.ChangeNotificationRecord
import com.aerospike.connect.outbound.parser.Header
import java.io.Serializable

/**
 * Record metadata for event processing.
 */
class XdrRecordMetadata(
    payloadSize: Long,
    key: Key,
    operation: AerospikeOperation,
    nBins: Int,
    /** Record generation/version. */
    val generation: Int?,
    /** Record time to live in seconds or null if non-expiring. */
    val timeToLive: Int?,
    /** Record last update time (milliseconds since January 1, 1970, UTC) or null if unknown. */
    val lastUpdateTimeMs: Long?,
    /** See [RecordExistsAction].*/
    val recordExistsAction: RecordExistsAction,
    /** See [GenerationPolicy].*/
    val generationPolicy: GenerationPolicy
) : Serializable {

    /** Message payload size in bytes. */
    val payloadSize: Long
    /** Aerospike key. */
    val key: Key
    /** Type of Aerospike operation. */
    val operation: AerospikeOperation
    /** Record expiration UNIX time or null if non-expiring. */
    val expiryTime: Int?
    /** Number of bins. */
    val nBins: Int

    /**
     * Zero generation or TTL in the header becomes null, and nBins takes the header's operation
     * count. operationOf throws when none of the three info2 flags is set, so construction fails
     * for such headers.
     */
    constructor(payloadSize: Long, header: Header, key: Key) : this(
        payloadSize,
        key,
        operationOf(header),
        header.numberOfOps,
        if (header.generation != 0) header.generation else null,
        if (header.timeToLive != 0) header.timeToLive else null,
        key.lastUpdateTimeMs,
        header.recordExistsAction,
        header.generationPolicy
    )

    /**
     * expiryTime is computed only here, once, so it does not advance after construction.
     */
    init {
        this.payloadSize = payloadSize
        this.key = key
        this.operation = operation
        expiryTime = ttl2expiry(timeToLive)
        this.nBins = nBins
    }

    /**
     * A null TTL stays null and -1 maps to 0. Any other TTL is added to the current epoch seconds
     * and truncated to Int; for example, 1,700,000,000 s now plus a TTL of 3600 gives
     * 1,700,003,600.
     */
    private fun ttl2expiry(ttl: Int?): Int? =
        ttl?.let { if (it == -1) 0 else (System.currentTimeMillis() / 1000 + it).toInt() }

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
        // expiryTime depends on when each instance was built, not only on its inputs.
        if (expiryTime != other.expiryTime) return false
        return true
    }

    companion object {
        private const val serialVersionUID = 5551965503757583082L

        /**
         * payloadSize is always 0 on this path, absent Optional values become null, and nBins is
         * the size of the record's bins.
         */
        fun from(record: ChangeNotificationRecord): XdrRecordMetadata =
            XdrRecordMetadata(
                0,
                Key.from(record.metadata.key),
                record.metadata.operation,
                record.bins.size,
                record.metadata.generation.orElse(null),
                record.metadata.timeToLive.orElse(null),
                record.metadata.lastUpdateTimeMs.orElse(null),
                record.metadata.recordExistsAction,
                record.metadata.generationPolicy
            )

        /**
         * Passes the derived expiryTime rather than timeToLive; payloadSize and nBins are not
         * carried over.
         */
        fun toChangeNotificationMetadata(metadata: XdrRecordMetadata) = ChangeNotificationMetadata(
            metadata.key.toAerospikeKey(), metadata.operation, metadata.generation,
            metadata.lastUpdateTimeMs, metadata.expiryTime, metadata.recordExistsAction, metadata.generationPolicy
        )

        /**
         * Flags are checked in the order write, delete, durable delete; the first one set decides
         * the operation.
         */
        private fun operationOf(header: Header) =
            when {
                header.isInfo2Write -> AerospikeOperation.WRITE
                header.isInfo2Delete -> AerospikeOperation.DELETE
                header.isInfo2DurableDelete -> AerospikeOperation.DURABLE_DELETE
                else -> throw Exception("Unknown header info2=${header.info2}")
            }
    }

    /**
     * Combines the same fields as equals with the multiplier 31; null numeric fields contribute 0.
     */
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

    override fun toString(): String =
        "XdrRecordMetadata(payloadSize=$payloadSize, key=$key, operation=$operation, nBins=$nBins, " +
            "generation=$generation, timeToLive=$timeToLive, lastUpdateTimeMs=$lastUpdateTimeMs, " +
            "recordExistsAction=$recordExistsAction, generationPolicy=$generationPolicy, " +
            "expiryTime=$expiryTime)"
}
