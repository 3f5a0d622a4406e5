/*
 * Declares the three optional settings a namespace or set may override, where null means use the
 * enclosing level, plus a validate hook.
 */
package com.aerospike.connect.outbound.config

import com.aerospike.connect.outbound.converter.BinTransformConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.router.RoutingConfig

interface OutboundDispatchConfig {
    val binTransforms: BinTransformConfig?
    val routing: RoutingConfig?
    val messageFormat: OutboundMessageFormatConfig?

    fun validate()
}
