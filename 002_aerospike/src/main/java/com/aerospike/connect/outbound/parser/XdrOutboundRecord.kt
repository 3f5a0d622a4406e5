/*
 * Wraps a raw XDR payload as a bytes outbound record with a null key; the text form and equality
 * add nothing beyond the parent's fields.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.outbound.format.OutboundMetadata

class XdrOutboundRecord(value: ByteArray,
                        mediaType: String,
                        metadata: OutboundMetadata)
    : InbuiltBytesOutboundRecord(null, value, mediaType, metadata) {

    override fun toString(): String {
        return "XdrOutboundRecord(value=${value.contentToString()}, mediaType='$mediaType', metadata=$metadata))"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same class, so a plain parent record never equals this one, even when
        // their fields match.
        if (javaClass != other?.javaClass) return false

        if (!super.equals(other)) return false

        return true
    }
}
