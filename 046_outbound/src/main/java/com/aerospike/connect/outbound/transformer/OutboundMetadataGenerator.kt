/*
 * Turns XDR record metadata plus a possibly null destination item key into outbound metadata.
 */
package com.aerospike.connect.outbound.transformer

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.format.OutboundMetadata

interface OutboundMetadataGenerator {
    fun getOutboundMetadata(xdrRecordMetadata: XdrRecordMetadata, destinationItemKey: Any?): OutboundMetadata
}
