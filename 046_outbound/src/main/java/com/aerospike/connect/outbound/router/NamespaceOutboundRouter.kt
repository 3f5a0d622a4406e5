package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.router.transforms.RouteTransformer
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.server.RequestMetadata

import jakarta.inject.Inject

import lombok.Generated

class NamespaceOutboundRouter @Inject constructor(
    private val namespaceOutboundRouterConfig: NamespaceOutboundRoutingConfig
) : Router {
    private var transformer = RouteTransformer(namespaceOutboundRouterConfig.transforms)

    override fun route(key: Key, requestMetadata: RequestMetadata): Array<out OutboundRoute<out Any>> {

        return arrayOf(
            InternalOutboundRoute(namespaceOutboundRouterConfig.type,
                transformer.apply(key.namespace),
                namespaceOutboundRouterConfig.fallbackPolicy,
                namespaceOutboundRouterConfig.extraProps)
        )
    }

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NamespaceOutboundRouter) return false
        if (namespaceOutboundRouterConfig != other.namespaceOutboundRouterConfig) return false
        return transformer == other.transformer
    }

    @Generated
    override fun hashCode(): Int {
        var result = namespaceOutboundRouterConfig.hashCode()
        result = 31 * result + transformer.hashCode()
        return result
    }
}
