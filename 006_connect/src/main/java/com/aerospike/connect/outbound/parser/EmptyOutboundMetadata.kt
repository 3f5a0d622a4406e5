/*
 * Shared, stateless OutboundMetadata for records that carry no metadata.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.outbound.format.OutboundMetadata

class EmptyOutboundMetadata : OutboundMetadata {
    companion object {
        val INSTANCE = EmptyOutboundMetadata()
    }
}
