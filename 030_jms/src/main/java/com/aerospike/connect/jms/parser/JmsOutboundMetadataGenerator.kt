/*
 * Supplies outbound metadata for JMS by returning the shared empty metadata instance for every
 * record, ignoring both the record metadata and the destination key.
 */
package com.aerospike.connect.jms.parser

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.parser.EmptyOutboundMetadata
import com.aerospike.connect.outbound.transformer.OutboundMetadataGenerator

/**
 * No_Op OutboundMetadataGenerator for JMS
 */
class JmsOutboundMetadataGenerator : OutboundMetadataGenerator {
    override fun getOutboundMetadata(
        xdrRecordMetadata: XdrRecordMetadata,
        destinationItemKey: Any?
    ): OutboundMetadata {
        return EmptyOutboundMetadata.INSTANCE
    }
}
