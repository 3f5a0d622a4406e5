/*
 * Registers a pass-through OutboundRouteConverter as an OptionalBinder default, so each route is
 * returned unchanged unless another module sets an actual binding, which Guice then uses in place
 * of this default.
 */
package com.aerospike.connect.outbound.inject

import com.aerospike.connect.outbound.router.OutboundRouteConverter
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.google.inject.AbstractModule
import com.google.inject.multibindings.OptionalBinder

class RouteConverterGuiceModule : AbstractModule() {
    override fun configure() {
        val routesConverter = object : OutboundRouteConverter {
            override fun convert(route: OutboundRoute<*>): OutboundRoute<*> {
                return route
            }
        }
        val binder = OptionalBinder.newOptionalBinder(
            binder(),
            OutboundRouteConverter::class.java
        )
        binder
            .setDefault()
            .toInstance(routesConverter)
    }
}
