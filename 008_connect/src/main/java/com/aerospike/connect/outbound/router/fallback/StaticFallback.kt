/*
 * Returns the one route given at construction every time a fallback route is requested, and counts
 * two StaticFallback instances equal when their routes are equal.
 */
package com.aerospike.connect.outbound.router.fallback

import javax.inject.Singleton

@Singleton
class StaticFallback<R>(
    private val route: R
) : FallbackPolicy<R> {
    @Override
    override fun fallbackRoute(): R {
        return route
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StaticFallback<*>) return false

        if (route != other.route) return false

        return true
    }

    override fun hashCode(): Int {
        return route?.hashCode() ?: 0
    }
}
