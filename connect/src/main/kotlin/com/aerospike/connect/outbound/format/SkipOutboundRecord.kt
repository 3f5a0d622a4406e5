package com.aerospike.connect.outbound.format

/**
 * A formatted record that is not sent: the record is acknowledged as processed.
 */
class SkipOutboundRecord<T : OutboundMetadata>(
    override val mediaType: String,
    override val metadata: T,
) : OutboundRecord<T>
