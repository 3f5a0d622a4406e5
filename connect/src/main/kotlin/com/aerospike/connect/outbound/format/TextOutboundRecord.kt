package com.aerospike.connect.outbound.format

/**
 * An outbound record whose payload bytes are text.
 */
interface TextOutboundRecord<T : OutboundMetadata> : BytesOutboundRecord<T>
