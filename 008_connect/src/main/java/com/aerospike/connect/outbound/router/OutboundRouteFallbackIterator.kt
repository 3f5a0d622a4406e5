/*
 * Yields a route and then, at most once, its fallback. The fallback comes second, and only if the
 * route is a FallbackOutboundRoute with a non-null policy. Two flags track what has been returned;
 * after that, hasNext is false and next throws.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.outbound.router.fallback.FallbackOutboundRoute
import com.aerospike.connect.outbound.routing.OutboundRoute

/**
 * An iterator used for iterating over an initial OutboundRoute and its fallback route.
 */
class OutboundRouteFallbackIterator<R : Any>(
        private val route: OutboundRoute<R>,

        ) : Iterator<OutboundRoute<R>> {

    private var mainReturned = false

    private var fallbackReturned = false

    override fun hasNext(): Boolean {
        if (!mainReturned) {
            return true
        }
        if (fallbackReturned) {
            return false
        }
        return if (route is FallbackOutboundRoute<*>) {
            route.routeFallbackPolicy != null
        } else {
            false
        }
    }

    /**
     * Calling next after hasNext returned false throws ArrayIndexOutOfBoundsException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun next(): OutboundRoute<R> {
        if (!mainReturned) {
            mainReturned = true
            return route
        }
        if (fallbackReturned || route !is FallbackOutboundRoute<*> ||
                route.routeFallbackPolicy == null) {
            throw ArrayIndexOutOfBoundsException()
        }
        fallbackReturned = true

        // Unchecked cast, which assumes the policy's route has element type R.
        return route.routeFallbackPolicy!!.fallbackRoute()
                as OutboundRoute<R>
    }

}
