package com.aerospike.connect.outbound.pulsar

import com.aerospike.connect.outbound.format.OutboundMetadata

/**
 * Metadata of a record sent to Pulsar: the Pulsar message key.
 */
open class PulsarOutboundMetadata(val key: ByteArray?) : OutboundMetadata
