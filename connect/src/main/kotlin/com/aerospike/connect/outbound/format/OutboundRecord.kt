package com.aerospike.connect.outbound.format

/**
 * A record formatted for an outbound destination.
 */
interface OutboundRecord<T : OutboundMetadata> {
    /**
     * The content type the destination is given, such as application/json for JSON batches.
     */
    val mediaType: String
    val metadata: T

    /**
     * Errors the destination may answer for this record that are not counted as failures.
     */
    val ignoreErrors: Set<Any>
        get() = emptySet()
}
