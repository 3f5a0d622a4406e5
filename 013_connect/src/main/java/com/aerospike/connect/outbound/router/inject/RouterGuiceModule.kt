/*
 * Binds Router<TopicOutboundRoute> in Guice according to the runtime type of the routing config.
 * The null and static cases bind ready-made instances. The bin-value, set-name, namespace and path
 * cases bind a router class for Guice to construct, together with its matching config instance.
 * Any other config type fails module configuration.
 */
package com.aerospike.connect.outbound.router.inject

import com.aerospike.connect.outbound.router.BinValueOutboundRouter
import com.aerospike.connect.outbound.router.BinValueOutboundRoutingConfig
import com.aerospike.connect.outbound.router.ErrorRouter
import com.aerospike.connect.outbound.router.NamespaceOutboundRouter
import com.aerospike.connect.outbound.router.NamespaceOutboundRoutingConfig
import com.aerospike.connect.outbound.router.PathOutboundRouter
import com.aerospike.connect.outbound.router.PathOutboundRoutingConfig
import com.aerospike.connect.outbound.router.Router
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.router.SetNameOutboundRouter
import com.aerospike.connect.outbound.router.SetNameOutboundRoutingConfig
import com.aerospike.connect.outbound.router.SkipRecordException
import com.aerospike.connect.outbound.router.StaticOutboundRouter
import com.aerospike.connect.outbound.router.StaticOutboundRoutingConfig
import com.aerospike.connect.outbound.router.TopicOutboundRoute
import com.google.inject.AbstractModule
import com.google.inject.TypeLiteral

/**
 * routingConfig may be null, and null selects the skip binding rather than an error.
 */
class RouterGuiceModule(private val routingConfig: RoutingConfig?) : AbstractModule() {
    override fun configure() {
        // Without a routing configuration every record is skipped.
        if (routingConfig == null) {
            // The anonymous TypeLiteral subclass keeps the generic type argument, which a plain
            // class literal would erase, so the binding key is exactly this parameterized Router.
            bind(object : TypeLiteral<Router<TopicOutboundRoute>?>() {}).toInstance(
                ErrorRouter<TopicOutboundRoute>(
                    SkipRecordException()
                )
            )
        } else if (routingConfig is StaticOutboundRoutingConfig) {
            // The router is built here directly from the config, so this branch needs no separate
            // config binding.
            bind(object : TypeLiteral<Router<TopicOutboundRoute>?>() {}).toInstance(
                StaticOutboundRouter(routingConfig)
            )
        } else if (routingConfig is BinValueOutboundRoutingConfig) {
            bind(object : TypeLiteral<Router<TopicOutboundRoute>?>() {}).to(BinValueOutboundRouter::class.java)
            // This pairs with the binding above: Guice builds the router class itself, and this
            // instance binding supplies the config by type.
            bind(BinValueOutboundRoutingConfig::class.java).toInstance(routingConfig)
        } else if (routingConfig is SetNameOutboundRoutingConfig) {
            bind(object : TypeLiteral<Router<TopicOutboundRoute>?>() {}).to(SetNameOutboundRouter::class.java)
            bind(SetNameOutboundRoutingConfig::class.java).toInstance(routingConfig)
        } else if (routingConfig is NamespaceOutboundRoutingConfig) {
            bind(object : TypeLiteral<Router<TopicOutboundRoute>?>() {}).to(NamespaceOutboundRouter::class.java)
            bind(NamespaceOutboundRoutingConfig::class.java).toInstance(routingConfig)
        } else if (routingConfig is PathOutboundRoutingConfig) {
            bind(object : TypeLiteral<Router<TopicOutboundRoute>?>() {}).to(PathOutboundRouter::class.java)
            bind(PathOutboundRoutingConfig::class.java).toInstance(routingConfig)
        } else {
            // Guice reports this as a configuration failure when the injector is created.
            throw Exception("unknown route configuration $routingConfig")
        }
    }
}
