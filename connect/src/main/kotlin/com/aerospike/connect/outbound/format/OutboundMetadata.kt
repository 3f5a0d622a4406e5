package com.aerospike.connect.outbound.format

/**
 * Metadata that travels with a formatted outbound record to its destination.
 */
interface OutboundMetadata
