package com.aerospike.connect.outbound.esp

/**
 * The HTTP method an ESP record is sent with.
 */
enum class HttpMethod {
    DELETE,
    GET,
    HEAD,
    PATCH,
    POST,
    PUT,
}
