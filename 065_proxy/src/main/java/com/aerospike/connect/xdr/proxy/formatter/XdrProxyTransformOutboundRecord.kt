/*
 * Holds the operation produced by the transformer together with the original outbound metadata.
 * Its media type is fixed as a binary octet stream, and the metadata getter returns the stored
 * value.
 */
package com.aerospike.connect.xdr.proxy.formatter

import com.aerospike.connect.inbound.operation.AerospikeRecordOperation
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord

class XdrProxyTransformOutboundRecord(
    val aerospikeOperation: AerospikeRecordOperation,
    val outboundMetadata: OutboundMetadata,
) : OutboundRecord<OutboundMetadata> {
    override val mediaType: String
        get() = "application/octet-stream"

    override val metadata: OutboundMetadata
        get() = outboundMetadata
}
