/*
 * Routes every record to the skip route and logs the key and request metadata at debug level.
 * Every call returns one shared array, so callers must not modify it.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.outbound.routing.DefaultOutboundRoute
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.routing.OutboundRouteType
import com.aerospike.connect.outbound.server.RequestMetadata
import jakarta.inject.Singleton

@Singleton
class SkipOutboundRouter : Router {
    companion object {
        private val log = KotlinLogging.logger {}

        // the same single skip route is returned for every record
        private val skipRoutes =
            arrayOf(DefaultOutboundRoute(OutboundRouteType.SKIP, ""))
    }

    override fun route(key: Key, requestMetadata: RequestMetadata): Array<OutboundRoute<*>> {
        log.debug { "skipping route for key=$key, request-metadata=$requestMetadata" }
        // At runtime the array holds DefaultOutboundRoute elements, so storing any other
        // OutboundRoute type into it would throw ArrayStoreException.
        @Suppress("UNCHECKED_CAST")
        return skipRoutes as Array<OutboundRoute<*>>
    }
}
