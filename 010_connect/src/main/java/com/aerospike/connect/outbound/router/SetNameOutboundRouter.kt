/*
 * Routes each record to a destination named after its set, after passing the set name through the
 * configured transforms. Records with no set use the fallback policy's route instead. Equality and
 * hashing compare the config and the transformer.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.router.transforms.RouteTransformer
import com.aerospike.connect.outbound.server.RequestMetadata

import javax.inject.Inject

class SetNameOutboundRouter @Inject constructor(private val setNameOutboundRouterConfig: SetNameOutboundRoutingConfig) :
    TopicOutboundRouter {
    private var transformer: RouteTransformer = RouteTransformer(setNameOutboundRouterConfig.transforms)

    override fun route(key: Key, requestMetadata: RequestMetadata): TopicOutboundRoute {
        val set = key.set
        // A null set takes the fallback route's destination. The cast expects the policy to yield
        // a TopicOutboundRoute.
        val destination = if(set != null) {
            transformer.apply(set)
        } else {
            (setNameOutboundRouterConfig.fallbackPolicy.fallbackRoute() as TopicOutboundRoute).destination
        }
        // The returned route pairs the computed destination with the config's type and the same
        // fallback policy.
        return TopicOutboundRoute(setNameOutboundRouterConfig.type, destination, setNameOutboundRouterConfig.fallbackPolicy)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SetNameOutboundRouter) return false

        if(this.setNameOutboundRouterConfig != other.setNameOutboundRouterConfig) return false
        if (this.transformer != other.transformer) return false

        return true
    }

    override fun hashCode(): Int {
        var result = setNameOutboundRouterConfig.hashCode()
        result = 31 * result + transformer.hashCode()
        return result
    }
}
