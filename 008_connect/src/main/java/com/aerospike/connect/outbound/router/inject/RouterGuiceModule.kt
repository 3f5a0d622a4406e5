/*
 * Chooses which Router Guice provides, based on the concrete type of the routing configuration.
 * Skip and static configs are bound to routers built right here. The five other known config types
 * bind Router to a router class and also bind the config object itself. A null config binds an
 * ErrorRouter given a SkipRecordException. A custom config binds nothing, and any other config
 * type stops module configuration with an exception.
 */
package com.aerospike.connect.outbound.router.inject

import com.aerospike.connect.outbound.router.BinValueOutboundRouter
import com.aerospike.connect.outbound.router.BinValueOutboundRoutingConfig
import com.aerospike.connect.outbound.router.CustomOutboundRoutingConfig
import com.aerospike.connect.outbound.router.ErrorRouter
import com.aerospike.connect.outbound.router.NamespaceOutboundRouter
import com.aerospike.connect.outbound.router.NamespaceOutboundRoutingConfig
import com.aerospike.connect.outbound.router.PathOutboundRouter
import com.aerospike.connect.outbound.router.PathOutboundRoutingConfig
import com.aerospike.connect.outbound.router.Router
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.router.SetNameOutboundRouter
import com.aerospike.connect.outbound.router.SetNameOutboundRoutingConfig
import com.aerospike.connect.outbound.router.SkipOutboundRouter
import com.aerospike.connect.outbound.router.SkipOutboundRoutingConfig
import com.aerospike.connect.outbound.router.SkipRecordException
import com.aerospike.connect.outbound.router.StaticMultiDestinationOutboundRouter
import com.aerospike.connect.outbound.router.StaticMultiDestinationRoutingConfig
import com.aerospike.connect.outbound.router.StaticOutboundRouter
import com.aerospike.connect.outbound.router.StaticOutboundRoutingConfig
import com.google.inject.AbstractModule
import com.google.inject.Injector
import mu.KotlinLogging

class RouterGuiceModule(private val routingConfig: RoutingConfig?, private val injector: Injector): AbstractModule() {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    @Override
    override fun configure() {
        // Null is checked before the when on purpose: a null config would otherwise reach the else
        // branch and throw instead of getting the skipping ErrorRouter.
        if (routingConfig == null) {
            bind(Router::class.java).toInstance(ErrorRouter(SkipRecordException()))
            return
        }
        when (routingConfig) {
            is SkipOutboundRoutingConfig -> {
                bind(Router::class.java).toInstance(SkipOutboundRouter())
            }
            is StaticOutboundRoutingConfig -> {
                bind(Router::class.java).toInstance(StaticOutboundRouter(routingConfig))
            }
            is BinValueOutboundRoutingConfig -> {
                // Router is bound to a class here, so Guice constructs BinValueOutboundRouter
                // itself, and the config instance is bound so that this construction can receive
                // it. The next three branches follow the same pairing.
                bind(Router::class.java).to(BinValueOutboundRouter::class.java)
                bind(BinValueOutboundRoutingConfig::class.java).toInstance(routingConfig)
            }
            is SetNameOutboundRoutingConfig -> {
                bind(Router::class.java).to(SetNameOutboundRouter::class.java)
                bind(SetNameOutboundRoutingConfig::class.java).toInstance(routingConfig)
            }
            is NamespaceOutboundRoutingConfig -> {
                bind(Router::class.java).to(NamespaceOutboundRouter::class.java)
                bind(NamespaceOutboundRoutingConfig::class.java).toInstance(routingConfig)
            }
            is PathOutboundRoutingConfig -> {
                bind(Router::class.java).to(PathOutboundRouter::class.java)
                bind(PathOutboundRoutingConfig::class.java).toInstance(routingConfig)
            }
            is StaticMultiDestinationRoutingConfig -> {
                bind(Router::class.java).to(StaticMultiDestinationOutboundRouter::class.java)
                bind(StaticMultiDestinationRoutingConfig::class.java).toInstance(routingConfig)
            }
            is CustomOutboundRoutingConfig -> {
                // Nothing is bound for a custom config and only a debug line is logged, so Router
                // has to be bound somewhere else for injection to succeed.
                log.debug { "custom router for config=${this.routingConfig} not configured in guice module" }
            }
            else -> {
                // Any RoutingConfig subtype not listed above fails here with a plain Exception
                // that names the config.
                throw Exception("unknown route configuration ${this.routingConfig}")
            }
        }
    }
}
