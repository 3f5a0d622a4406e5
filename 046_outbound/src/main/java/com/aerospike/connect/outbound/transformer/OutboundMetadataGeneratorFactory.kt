/*
 * Builds an outbound metadata generator for the metadata of one request.
 */
package com.aerospike.connect.outbound.transformer

import com.aerospike.connect.outbound.server.RequestMetadata

interface OutboundMetadataGeneratorFactory {
    fun create(requestMetadata: RequestMetadata): OutboundMetadataGenerator
}
