package com.aerospike.connect.outbound.routing

/**
 * The `params` of a custom router, handed to it.
 */
data class RouterConfig(val params: Map<String, Any?>)
