/*
 * Carries one outbound record's key and value as Avro bytes, together with its XDR metadata.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.aerospike.config.OutboundRecordType
import com.aerospike.connect.data.XdrRecordMetadata

data class AvroRecord(
    override val xdrRecordMetadata: XdrRecordMetadata,
    override val key: ByteArray,
    override val value: ByteArray
) : BytesOutboundRecord {
    override val recordType = OutboundRecordType.AVRO

    /**
     * Only the key and value bytes decide equality, compared element by element. An AvroMapRecord
     * with identical bytes is still unequal, because the type check rejects it.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AvroRecord) return false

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
