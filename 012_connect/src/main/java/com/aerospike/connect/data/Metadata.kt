package com.aerospike.connect.data

import com.aerospike.client.policy.GenerationPolicy
import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.connect.aerospike.AerospikeOperation
import com.aerospike.connect.outbound.parser.Header
import java.io.Serializable
import lombok.Generated

/**
 * This class represents the Aerospike metadata for all records.
 */
class Metadata(
    val key: Key,
    val operation: AerospikeOperation,
    val nBins: Int,
    val generation: Int?,
    val timeToLive: Int?,
    val lastUpdateTimeMs: Long?,
    val recordExistsAction: RecordExistsAction = RecordExistsAction.UPDATE,
    val generationPolicy: GenerationPolicy = GenerationPolicy.NONE
) : Serializable {

    val expiryTime : Int? = if (timeToLive != null) ttl2expiry(timeToLive) else null

    companion object {
        private const val serialVersionUID = 5551965503757583082L

        /**
         * This method creates a Metadata object with the following params from Aerospike header
         */
        fun from(header: Header, key: Key): Metadata {
            val operation = if(header.isInfo2Write()) {
                AerospikeOperation.WRITE
                } else if(header.isInfo2Delete()) {
                    AerospikeOperation.DELETE
                } else if(header.isInfo2DurableDelete()) {
                    AerospikeOperation.DURABLE_DELETE
                } else {
                    throw Exception("Unknown header info2=${header.getInfo2()}")
                }
            val generation = if(header.getGeneration() != 0) header.getGeneration() else null
            val ttl = if (header.getTimeToLive() != 0) header.getTimeToLive() else null
            val lastUpdateTime = key.lastUpdateTimeMs
            return Metadata(key, operation, header.getNumberOfOps(), generation, ttl, lastUpdateTime)
        }

    }
    private fun ttl2expiry(ttl: Int): Int = if (ttl == -1) 0 else ((System.currentTimeMillis() / 1000) + ttl).toInt()

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Metadata) return false

        if (key != other.key) return false
        if (operation != other.operation) return false
        if (nBins != other.nBins) return false
        if (generation != other.generation) return false
        if (timeToLive != other.timeToLive) return false
        if (lastUpdateTimeMs != other.lastUpdateTimeMs) return false
        if (recordExistsAction != other.recordExistsAction) return false
        if (generationPolicy != other.generationPolicy) return false
        if (expiryTime != other.expiryTime) return false

        return true
    }

    @Generated
    override fun hashCode(): Int {
        var result = key.hashCode()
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

    override fun toString(): String {
        return "Metadata(key=$key, operation=$operation, nBins=$nBins, " +
                "generation=$generation, timeToLive=$timeToLive, " +
                "lastUpdateTimeMs=$lastUpdateTimeMs, " +
                "recordExistsAction=$recordExistsAction, " +
                "generationPolicy=$generationPolicy, expiryTime=$expiryTime)"
    }
}
