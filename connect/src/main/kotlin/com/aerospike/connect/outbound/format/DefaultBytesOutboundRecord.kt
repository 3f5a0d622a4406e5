package com.aerospike.connect.outbound.format

import java.util.Optional

/**
 * An outbound record with a plain bytes payload.
 */
class DefaultBytesOutboundRecord<T : OutboundMetadata>(
    private val value: ByteArray?,
    override val mediaType: String,
    override val metadata: T,
) : BytesOutboundRecord<T> {
    override val payload: Optional<ByteArray>
        get() = Optional.ofNullable(value)
}
