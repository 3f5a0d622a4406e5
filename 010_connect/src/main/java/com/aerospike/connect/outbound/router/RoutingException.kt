/*
 * Thrown when routing fails, optionally wrapping the underlying cause.
 */
package com.aerospike.connect.outbound.router

class RoutingException(
    cause: Exception? = null
) : Exception(cause)
