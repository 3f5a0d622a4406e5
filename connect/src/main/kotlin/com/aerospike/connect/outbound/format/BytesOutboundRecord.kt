package com.aerospike.connect.outbound.format

import java.util.Optional

/**
 * An outbound record whose payload is bytes.
 */
interface BytesOutboundRecord<T : OutboundMetadata> : OutboundRecord<T> {
    val payload: Optional<ByteArray>
}
