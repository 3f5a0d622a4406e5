/*
 * Iterates over at most two routes, the main route and then its fallback, using two flags that
 * only ever go from false to true. Only one level of fallback is followed.
 */
package com.aerospike.connect.outbound.router

/**
 * Yields the main route first and then, if present, the route of its fallback policy.
 */
class TopicOutboundRouteFallbackIterator(private val route: TopicOutboundRoute) : Iterator<TopicOutboundRoute> {
    private var mainReturned = false;
    private var fallbackReturned = false;
    override fun hasNext(): Boolean {
        return if (!mainReturned) {
            true
        } else if (fallbackReturned) {
            false
        } else route.fallbackPolicy != null
    }

    @Override
    override fun next(): TopicOutboundRoute {
        if (!mainReturned) {
            mainReturned = true
            return route
        } else if (fallbackReturned) {
            throw ArrayIndexOutOfBoundsException()
        }
        fallbackReturned = true
        // The fallback route is resolved only at this point, so a SkipRecordFallback throws
        // SkipRecordException here instead of returning a route.
        return route.fallbackPolicy!!.fallbackRoute()
    }
}
