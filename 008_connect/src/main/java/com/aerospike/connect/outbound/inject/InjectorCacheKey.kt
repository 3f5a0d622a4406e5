/*
 * Data-class key equal only when namespace, nullable set and port match.
 */
package com.aerospike.connect.outbound.inject

data class InjectorCacheKey(
    val namespace: String,
    val set: String?,
    val port: Int
)
