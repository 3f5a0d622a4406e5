package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.router.transforms.RouteTransformer
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.server.RequestMetadata

import javax.inject.Inject

import lombok.Generated

class NamespaceOutboundRouter @Inject constructor(private val namespaceOutboundRouterConfig: NamespaceOutboundRoutingConfig) :
    Router {

    private var transformer = RouteTransformer(namespaceOutboundRouterConfig.transforms)

    override fun route(
        key: Key,
        requestMetadata: RequestMetadata
    ): Array<out OutboundRoute<*>> {
        val destination = key.namespace
        return arrayOf(
            TopicOutboundRoute(
                namespaceOutboundRouterConfig.type,
                transformer.apply(destination),
                namespaceOutboundRouterConfig.fallbackPolicy,
                namespaceOutboundRouterConfig.extraProps
            )
        )
    }

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is NamespaceOutboundRouter) {
            return false
        }
        if (namespaceOutboundRouterConfig != other.namespaceOutboundRouterConfig) {
            return false
        }
        if (transformer != other.transformer) {
            return false
        }
        return true
    }

    @Generated
    override fun hashCode(): Int {
        var result = namespaceOutboundRouterConfig.hashCode()
        result = 31 * result + transformer.hashCode()
        return result
    }
}
