package com.aerospike.connect.outbound.parser

/**
 * Implements [BytesOutboundRecord].
 *
 * [JsonRecord] wraps a key and value serialized in JSON format.
 */
data class JsonRecord(
    override val key: ByteArray,
    override val value: ByteArray
) : BytesOutboundRecord {

    // Compare the array contents, not the array references.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The data class is final, so this type check keeps equality symmetric. A record of
        // another class holding the same bytes is never equal.
        if (other !is JsonRecord) return false

        if (!key.contentEquals(other.key)) return false
        if (!value.contentEquals(other.value)) return false

        return true
    }

    override fun hashCode(): Int {
        // Hash is built from the array contents so that it stays consistent with equals. For
        // example, key hash 1 and value hash 2 give 33.
        var result = key.contentHashCode()
        result = 31 * result + value.contentHashCode()
        return result
    }
}
