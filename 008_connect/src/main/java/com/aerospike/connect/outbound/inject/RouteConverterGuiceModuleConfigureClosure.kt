/*
 * Implements OutboundRouteConverter as an identity mapping, so convert hands back the very route
 * object it was given, unmodified.
 */
package com.aerospike.connect.outbound.inject

import com.aerospike.connect.outbound.router.OutboundRouteConverter
import com.aerospike.connect.outbound.routing.OutboundRoute

class RouteConverterGuiceModuleConfigureClosure : OutboundRouteConverter {
    override fun convert(route: OutboundRoute<*>): OutboundRoute<*> {
        return route
    }
}
