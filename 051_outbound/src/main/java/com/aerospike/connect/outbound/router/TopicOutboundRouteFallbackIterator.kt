/*
 * Yields at most two routes: the given route, then the route from its fallback policy. The
 * fallback route's own fallback is never followed.
 */
package com.aerospike.connect.outbound.router

class TopicOutboundRouteFallbackIterator(private val route: TopicOutboundRoute) : Iterator<TopicOutboundRoute> {

    private var mainReturned = false
    private var fallbackReturned = false

    override fun next(): TopicOutboundRoute {
        return if (!mainReturned) {
            mainReturned = true
            route
        } else if (!fallbackReturned) {
            fallbackReturned = true
            route.fallbackPolicy.fallbackRoute()
        } else {
            // A third next() call ends here, once hasNext() has turned false.
            throw ArrayIndexOutOfBoundsException()
        }
    }

    override fun hasNext(): Boolean {
        return !fallbackReturned
    }
}
