/*
 * Routes each record to a topic named after its key's namespace, after passing that name through
 * the configured transforms. The router keeps no per-record state, so route depends only on the
 * key and the config.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.router.transforms.RouteTransformer
import com.aerospike.connect.outbound.server.RequestMetadata
import javax.inject.Inject

/**
 * Routes records by key namespace.
 */
class NamespaceOutboundRouter @Inject constructor(
    private val namespaceOutboundRouterConfig: NamespaceOutboundRoutingConfig
) : TopicOutboundRouter {
    private var transformer: RouteTransformer = RouteTransformer(namespaceOutboundRouterConfig.transforms)

    override fun route(key: Key, requestMetadata: RequestMetadata): TopicOutboundRoute {
        return TopicOutboundRoute(
            namespaceOutboundRouterConfig.type,
            transformer.apply(key.namespace),
            namespaceOutboundRouterConfig.fallbackPolicy
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NamespaceOutboundRouter) return false

        if (namespaceOutboundRouterConfig != other.namespaceOutboundRouterConfig) return false
        if (transformer != other.transformer) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the config and transformer hashes with the multiply-by-31 step, over the same
        // two fields that equals compares.
        var result = namespaceOutboundRouterConfig.hashCode()
        result = 31 * result + transformer.hashCode()
        return result
    }


}
