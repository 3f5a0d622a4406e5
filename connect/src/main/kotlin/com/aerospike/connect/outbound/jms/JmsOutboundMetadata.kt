package com.aerospike.connect.outbound.jms

import com.aerospike.connect.outbound.format.OutboundMetadata

/**
 * Metadata of a record sent to a JMS destination.
 */
open class JmsOutboundMetadata : OutboundMetadata
