/*
 * Supplies outbound metadata for each record, building an EspOutboundMetadata with HTTP method
 * POST on every call.
 */
package com.aerospike.connect.esp.outbound.parser

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.esp.EspOutboundMetadata
import com.aerospike.connect.outbound.esp.HttpMethod
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.server.RequestMetadata
import com.aerospike.connect.outbound.transformer.OutboundMetadataGenerator
import com.google.inject.assistedinject.Assisted
import javax.inject.Inject

class EspOutboundMetadataGenerator @Inject constructor(
    @Assisted val requestMetadata: RequestMetadata,
) : OutboundMetadataGenerator {

    override fun getOutboundMetadata(
        xdrRecordMetadata: XdrRecordMetadata,
        inbuiltFormattedKey: ByteArray?,
    ): OutboundMetadata {
        val metadata = EspOutboundMetadata.builder(HttpMethod.POST).build()
        return metadata
    }
}
