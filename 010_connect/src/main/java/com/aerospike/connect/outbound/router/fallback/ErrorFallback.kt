/*
 * A fallback policy that never yields a route: asking it for one throws RoutingException. All
 * instances are equal whatever their type argument, so two routes that both use it compare equal.
 */
package com.aerospike.connect.outbound.router.fallback

import com.aerospike.connect.outbound.router.RoutingException

class ErrorFallback<R> : FallbackPolicy<R> {
    override fun fallbackRoute(): R {
        throw RoutingException()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        return other is ErrorFallback<*>
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }
}
