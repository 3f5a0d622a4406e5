/*
 * Holds one outbound record as raw key and value bytes plus a media type and metadata, and exposes
 * the value as the payload. Equality, hashing and the string form work on array contents rather
 * than array identity, so two records built from separate arrays holding the same bytes match.
 * ignoreErrors plays no part in any of them.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.outbound.format.BytesOutboundRecord
import com.aerospike.connect.outbound.format.OutboundMetadata
import java.util.Optional

open class InbuiltBytesOutboundRecord(
    val key: ByteArray?,
    val value: ByteArray,
    override val mediaType: String,
    override val metadata: OutboundMetadata,
    override val ignoreErrors: Set<Any> = setOf(),
) : BytesOutboundRecord<OutboundMetadata> {
    /**
     * value is non-null, so this Optional is never empty.
     */
    override val payload: Optional<ByteArray>
        get() = Optional.ofNullable(value)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as InbuiltBytesOutboundRecord
        // A null key equals only another null key, and a non-null key must hold the same bytes as
        // the other key.
        if (key != null) {
            if (other.key == null) {
                return false
            }
            if (!key.contentEquals(other.key)) {
                return false
            }
        } else {
            if (other.key != null) {
                return false
            }
        }
        if (!value.contentEquals(other.value)) return false
        if (mediaType != other.mediaType) return false
        return metadata == other.metadata
    }

    override fun hashCode(): Int {
        // A null key hashes as 0, in line with equals treating two null keys as equal.
        var result = key?.contentHashCode() ?: 0
        result = 31 * result + value.contentHashCode()
        result = 31 * result + mediaType.hashCode()
        result = 31 * result + metadata.hashCode()
        return result
    }

    override fun toString(): String {
        return "InbuiltBytesOutboundRecord(" +
            "key=${key?.contentToString()}, " +
            "value=${value.contentToString()}, " +
            "mediaType='$mediaType', " +
            "metadata=$metadata" +
            ")"
    }
}
