package com.aerospike.connect.outbound.router

import com.aerospike.connect.outbound.routing.OutboundRoute

/**
 * Simple conversion interface that allows switching base implementations of outbound routes.
 */
interface OutboundRouteConverter {
    /**
     * The result may be a different route implementation from the input.
     */
    fun convert(route: OutboundRoute<*>): OutboundRoute<*>
}
