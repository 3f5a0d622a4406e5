/*
 * Immutable details of an incoming request; requestType defaults to RECORD unless given.
 */
package com.aerospike.connect.outbound.server

data class RequestMetadata(
    val requestUrl: String,
    val requestPath: String,
    val port: Int,
    val queryParams: Map<String, Collection<String>>,
    val requestType: RequestType = RequestType.RECORD,
    val requestContentLength: Long,
)
