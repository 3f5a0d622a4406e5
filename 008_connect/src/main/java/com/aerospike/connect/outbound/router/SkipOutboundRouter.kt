/*
 * Singleton router that ignores the key and only logs it at debug level. Every call returns one
 * shared array holding a single SKIP route with an empty destination.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.routing.DefaultOutboundRoute
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.routing.OutboundRouteType
import com.aerospike.connect.outbound.server.RequestMetadata

import javax.inject.Singleton

import mu.KotlinLogging

@Singleton
class SkipOutboundRouter : Router {
    companion object {
        private val logger = KotlinLogging.logger {}
        /**
         * Built once and returned to every caller, so callers must not modify it.
         */
        private val skipRoutes = arrayOf(DefaultOutboundRoute(OutboundRouteType.SKIP, ""))
    }

    override fun route(key: Key, requestMetadata: RequestMetadata): Array<out OutboundRoute<*>> {
        logger.debug { "skipping route for key=$key, request-metadata=$requestMetadata" }
        return skipRoutes
    }
}
