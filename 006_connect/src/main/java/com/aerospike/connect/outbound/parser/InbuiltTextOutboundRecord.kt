/*
 * The same byte-backed record, marked as a text record, whose equality and hash use only key,
 * value and media type, so two records that differ only in metadata are equal.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.TextOutboundRecord
import java.util.Optional

class InbuiltTextOutboundRecord(
    key: ByteArray?,
    value: ByteArray,
    mediaType: String,
    metadata: OutboundMetadata,
    ignoreErrors: Set<Any>
) : InbuiltBytesOutboundRecord(key, value, mediaType, metadata, ignoreErrors), TextOutboundRecord<OutboundMetadata> {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        // Casting to the base type is enough here because the javaClass check has already required
        // an exact class match.
        other as InbuiltBytesOutboundRecord
        // contentEquals on nullable arrays treats two null keys as equal and a null key against a
        // non-null key as unequal.
        if (!key.contentEquals(other.key)) return false
        if (!value.contentEquals(other.value)) return false

        return mediaType == other.mediaType
    }

    override fun hashCode(): Int {
        // A null key hashes as 0, so records with null keys still hash the same way.
        var result = key.contentHashCode()
        result = 31 * result + value.contentHashCode()
        result = 31 * result + mediaType.hashCode()
        return result
    }

    override val payload: Optional<ByteArray>
        get() = Optional.ofNullable(value)

    /**
     * Metadata is left out of this text, as it is left out of equality.
     */
    override fun toString(): String {
        return "InbuiltTextOutboundRecord(" +
            "key=${key.contentToString()}, " +
            "value=${value.contentToString()}, " +
            "mediaType='$mediaType'" +
            ")"
    }
}
