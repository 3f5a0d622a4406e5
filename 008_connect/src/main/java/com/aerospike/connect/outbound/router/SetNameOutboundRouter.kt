/*
 * Sends a record to one topic route whose destination comes from the key's set name after the
 * configured transforms. When there is no set, the destination of the config's static fallback is
 * used instead.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.router.fallback.FallbackPolicy
import com.aerospike.connect.outbound.router.transforms.RouteTransformer
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.server.RequestMetadata

import javax.inject.Inject

import lombok.EqualsAndHashCode

@EqualsAndHashCode
class SetNameOutboundRouter @Inject constructor(private val setNameOutboundRouterConfig : SetNameOutboundRoutingConfig): Router {
    private var transformer: RouteTransformer = RouteTransformer(setNameOutboundRouterConfig.transforms)

    override fun route(key: Key, requestMetadata: RequestMetadata): Array<out OutboundRoute<*>> {
        // Order matters: the transformed set name wins, then the fallback destination. With
        // neither, a RoutingException is thrown.
        val destination = key.set?.let { transformer.apply(it) }
            ?: setNameOutboundRouterConfig.fallbackPolicy?.fallbackRoute()?.destination
            ?: throw RoutingException(key)
        // The returned route carries the config's fallback policy and extra properties.
        return arrayOf(TopicOutboundRoute(setNameOutboundRouterConfig.type, destination, setNameOutboundRouterConfig.fallbackPolicy, setNameOutboundRouterConfig.extraProps))
    }
}
