/*
 * Yields at most two routes: the route itself, then its fallback. The fallback is asked for only
 * on the second call to next, so a failing policy is never touched when the first route is enough.
 */
package com.aerospike.connect.outbound.router

/**
 * Yields the route itself first, then the route given by its fallback policy.
 */
class TopicOutboundRouteFallbackIterator(private val route: TopicOutboundRoute) : Iterator<TopicOutboundRoute> {

    private var mainReturned = false
    private var fallbackReturned = false
    override fun next(): TopicOutboundRoute {
        if (!mainReturned) {
            mainReturned = true
            return route
        }

        if (fallbackReturned) {
            throw ArrayIndexOutOfBoundsException()
        }

        // The flag is set before the policy is asked, so if the policy throws (as ErrorFallback
        // does), hasNext turns false and iteration ends.
        fallbackReturned = true
        return route.fallbackPolicy.fallbackRoute()
    }

    override fun hasNext(): Boolean {
        return !fallbackReturned
    }
}
