package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.router.transforms.RouteTransformer
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.server.RequestMetadata

import javax.inject.Inject

import lombok.Generated

@Suppress("UNUSED")
class PathOutboundRouter : Router {
    private val pathOutboundRouterConfig: PathOutboundRoutingConfig
    private var transformer: RouteTransformer

    @Inject
    internal constructor(pathOutboundRouterConfig: PathOutboundRoutingConfig) {
        this.pathOutboundRouterConfig = pathOutboundRouterConfig
        transformer = RouteTransformer(this.pathOutboundRouterConfig.transforms)
    }

    @Suppress("UNCHECKED_CAST")
    override fun route(key: Key, requestMetadata: RequestMetadata): Array<OutboundRoute<*>> {
        val destination = transformer.apply(requestMetadata.getRequestPath())
        return arrayOf(TopicOutboundRoute(
                pathOutboundRouterConfig.type, destination,
                pathOutboundRouterConfig.fallbackPolicy,
                pathOutboundRouterConfig.extraProps
        )) as Array<OutboundRoute<*>>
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
