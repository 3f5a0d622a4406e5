package com.aerospike.connect.outbound.esp

import com.aerospike.connect.outbound.format.OutboundMetadata
import java.util.Optional

/**
 * Metadata of a record sent to an ESP destination: the HTTP method, and optionally extra headers, the
 * status codes counted as success, and a path and query resolved against the destination URL.
 */
class EspOutboundMetadata private constructor(
    val httpMethod: HttpMethod,
    val headers: Optional<Map<String, String>>,
    val successStatusCodes: Optional<Set<Int>>,
    val path: Optional<String>,
    val query: Optional<String>,
) : OutboundMetadata {

    class Builder(private val httpMethod: HttpMethod) {
        fun build() = EspOutboundMetadata(httpMethod, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty())
    }

    override fun toString() = "EspOutboundMetadata(httpMethod=$httpMethod)"

    companion object {
        @JvmStatic
        fun builder(httpMethod: HttpMethod) = Builder(httpMethod)
    }
}
