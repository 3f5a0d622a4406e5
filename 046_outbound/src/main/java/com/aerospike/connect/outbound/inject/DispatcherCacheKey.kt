/*
 * Value-equal key that pairs a port with a dispatch config.
 */
package com.aerospike.connect.outbound.inject

import com.aerospike.connect.outbound.config.XdrExchangeDispatchConfig

data class DispatcherCacheKey(
    val port: Int,
    val dispatchConfig: XdrExchangeDispatchConfig,
)
