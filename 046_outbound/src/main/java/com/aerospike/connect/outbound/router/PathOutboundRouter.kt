package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.router.transforms.RouteTransformer
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.server.RequestMetadata

import jakarta.inject.Inject

import lombok.Generated

class PathOutboundRouter @Inject constructor(
    private val pathOutboundRouterConfig: PathOutboundRoutingConfig
) : Router {
    private var transformer = RouteTransformer(pathOutboundRouterConfig.transforms)
    override fun route(key: Key, requestMetadata: RequestMetadata): Array<out OutboundRoute<out Any>> {
        val target = transformer.apply(requestMetadata.requestPath)
        return arrayOf(
            InternalOutboundRoute(pathOutboundRouterConfig.type,
                                  target,
                                  pathOutboundRouterConfig.fallbackPolicy,
                                  pathOutboundRouterConfig.extraProps)
        )
    }

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PathOutboundRouter) return false
        if (pathOutboundRouterConfig != other.pathOutboundRouterConfig) return false
        return transformer == other.transformer
    }

    @Generated
    override fun hashCode(): Int {
        var result = pathOutboundRouterConfig.hashCode()
        result = 31 * result + transformer.hashCode()
        return result
    }
}
