/*
 * Routes each record to a single destination formed by running its set name through the configured
 * transforms, or taken from the fallback policy when the key has no set. The returned route
 * carries the config's type, fallback policy and extra properties. Equality and hashing go by the
 * config and the transformer.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.router.transforms.RouteTransformer
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.server.RequestMetadata
import jakarta.inject.Inject

class SetNameOutboundRouter @Inject constructor(
    private val setNameOutboundRouterConfig: SetNameOutboundRoutingConfig,
) : Router {
    private var transformer = RouteTransformer(setNameOutboundRouterConfig.transforms)

    override fun route(key: Key, requestMetadata: RequestMetadata): Array<OutboundRoute<*>> {
        val destination =
            (if (key.set == null) {
                // With no set, the destination comes from the fallback policy's route; a missing
                // policy or null destination throws RoutingException.
                val defaultRoute = setNameOutboundRouterConfig.fallbackPolicy?.fallbackRoute()
                defaultRoute?.destination ?: throw RoutingException(key)
            } else {
                transformer.apply(key.set!!)
            })

        return arrayOf(
            InternalOutboundRoute(
                setNameOutboundRouterConfig.type,
                destination,
                setNameOutboundRouterConfig.fallbackPolicy,
                setNameOutboundRouterConfig.extraProps,
            ),
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SetNameOutboundRouter) return false
        if (setNameOutboundRouterConfig != other.setNameOutboundRouterConfig) return false
        if (transformer != other.transformer) return false

        return true
    }

    /**
     * Combines both fields with the usual 31 multiplier, matching the fields that equals compares.
     */
    override fun hashCode(): Int {
        var result = setNameOutboundRouterConfig.hashCode()
        result = 31 * result + transformer.hashCode()
        return result
    }
}
