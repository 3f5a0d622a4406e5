package com.aerospike.connect.outbound.converter

import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord
import com.aerospike.connect.outbound.format.SkipOutboundRecord
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.routing.OutboundRouteType

data class XdrExchangeDispatch(
    val record: OutboundRecord<out OutboundMetadata>,
    private val allRoutes: List<OutboundRoute<*>>,
    val isMissingConfigSkip: Boolean = false,
) {
    val dispatchRoutes = allRoutes.filter { it.routeType != OutboundRouteType.SKIP }
    fun shouldSkipDispatch(): Boolean = record is SkipOutboundRecord || dispatchRoutes.isEmpty()
}
