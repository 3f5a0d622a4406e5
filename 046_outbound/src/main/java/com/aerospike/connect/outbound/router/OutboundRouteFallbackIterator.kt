/*
 * Steps through a route's candidate destinations: first the route itself, then at most one
 * fallback from its policy. A fallback is offered only when the route is fallback-aware and has a
 * non-null policy.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.outbound.router.fallback.FallbackOutboundRoute
import com.aerospike.connect.outbound.routing.OutboundRoute

class OutboundRouteFallbackIterator<R>(private val route: OutboundRoute<R>) : Iterator<OutboundRoute<R>> {
    private var mainReturned = false
    private var fallbackReturned = false

    override fun hasNext(): Boolean {
        return if (!mainReturned) {
            true
        }
        else !fallbackReturned && route is FallbackOutboundRoute<*> && route.routeFallbackPolicy != null
    }

    override fun next(): OutboundRoute<R> {
        return if (!mainReturned) {
            mainReturned = true
            route
        }
        else if (!fallbackReturned && route is FallbackOutboundRoute<*> && route.routeFallbackPolicy != null) {
            fallbackReturned = true
            return route.routeFallbackPolicy!!.fallbackRoute() as OutboundRoute<R>
        }
        else {
            // Called after all routes are used up.
            throw ArrayIndexOutOfBoundsException()
        }
    }
}
