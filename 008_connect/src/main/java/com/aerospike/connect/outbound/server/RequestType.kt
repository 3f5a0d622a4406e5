/*
 * Tells a health-check request apart from a record request.
 */
package com.aerospike.connect.outbound.server

enum class RequestType {
    HEALTH_CHECK,
    RECORD
}
