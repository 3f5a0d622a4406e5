/*
 * Sends every record to one route fixed from the config at construction, ignoring the key and
 * metadata, and that route carries no fallback policy. Two routers are equal only when they are
 * the same class and their routes are equal.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.server.RequestMetadata
import javax.inject.Singleton

@Singleton
class StaticOutboundRouter(config: StaticOutboundRoutingConfig) : TopicOutboundRouter {
    private val route: TopicOutboundRoute = TopicOutboundRoute(config.type, config.destination, null)

    override fun route(key: Key, requestMetadata: RequestMetadata): TopicOutboundRoute =
        route

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as StaticOutboundRouter

        if (route != other.route) return false

        return true
    }

    override fun hashCode(): Int =
        route.hashCode()
}
