package com.aerospike.connect.outbound.parser

import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord

/**
 * Produces the formatted record and its key, as bytes, from what has been generated; the key may
 * be null.
 */
interface OutboundRecordGenerator {
    /**
     * Returns formatted outbound record with metadata.
     *
     * @param outboundMetadata Metadata for the record.
     * @return Formatted record with metadata.
     */
    fun getFormattedRecord(outboundMetadata: OutboundMetadata, ignoreErrors: Set<Any>): OutboundRecord<OutboundMetadata>

    /**
     * Returns the formatted outbound key. The key is in bytes.
     *
     * @return The formatted outbound key.
     */
    fun getFormattedKey(): ByteArray?
}
