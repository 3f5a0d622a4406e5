package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.router.transforms.RouteTransformer
import com.aerospike.connect.outbound.server.RequestMetadata

import javax.inject.Inject

import lombok.Generated

/**
 * Outbound router that routes based on the path of the request.
 */
class PathOutboundRouter @Inject constructor(
    private val pathOutboundRouterConfig: PathOutboundRoutingConfig
) : TopicOutboundRouter {

    private var transformer = RouteTransformer(pathOutboundRouterConfig.transforms)

    override fun route(key: Key, requestMetadata: RequestMetadata): TopicOutboundRoute {
        val destination = transformer.apply(requestMetadata.requestPath)

        return TopicOutboundRoute(pathOutboundRouterConfig.type, destination,
            pathOutboundRouterConfig.fallbackPolicy)
    }

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PathOutboundRouter) return false
        if (pathOutboundRouterConfig != other.pathOutboundRouterConfig) return false
        if (transformer != other.transformer) return false
        return true
    }

    @Generated
    override fun hashCode(): Int {
        var result = pathOutboundRouterConfig.hashCode()
        result = 31 * result + transformer.hashCode()
        return result
    }
}
