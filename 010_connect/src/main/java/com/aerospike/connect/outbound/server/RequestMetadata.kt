package com.aerospike.connect.outbound.server

/**
 * Request metadata.
 */
data class RequestMetadata(
    val requestUrl: String,
    val requestPath: String,
    val queryParams: Map<String, Collection<String>>,
)
