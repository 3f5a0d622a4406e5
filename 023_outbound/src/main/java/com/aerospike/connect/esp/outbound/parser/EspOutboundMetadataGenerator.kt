/*
 * Supplies the per-record outbound metadata for ESP. Every record gets the same metadata: a POST
 * request built from the builder's defaults.
 */
package com.aerospike.connect.esp.outbound.parser

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.esp.EspOutboundMetadata
import com.aerospike.connect.outbound.esp.HttpMethod
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.transformer.OutboundMetadataGenerator

class EspOutboundMetadataGenerator : OutboundMetadataGenerator {
    override fun getOutboundMetadata(
        xdrRecordMetadata: XdrRecordMetadata,
        destinationItemKey: Any?
    ): OutboundMetadata {
        // Neither argument is read, so the result never varies by record or key.
        return EspOutboundMetadata.builder(HttpMethod.POST).build()
    }
}
