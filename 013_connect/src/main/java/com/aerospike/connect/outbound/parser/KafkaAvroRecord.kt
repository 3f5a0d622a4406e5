/*
 * Holds one record's Avro-serialized key and value bytes with its metadata.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.Metadata

data class KafkaAvroRecord(override val metadata: Metadata,
                           override val key: ByteArray,
                           override val value: ByteArray
) : BytesOutboundRecord {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires exactly the same class, so only another KafkaAvroRecord can be equal.
        if (javaClass != other?.javaClass) return false

        other as KafkaAvroRecord

        // Arrays are compared by content. Metadata is left out of both equality and the hash.
        if (!key.contentEquals(other.key)) return false
        if (!value.contentEquals(other.value)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = key.contentHashCode()
        result = 31 * result + value.contentHashCode()
        return result
    }
}
