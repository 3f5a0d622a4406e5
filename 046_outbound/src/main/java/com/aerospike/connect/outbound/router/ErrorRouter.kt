package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.server.RequestMetadata

/**
 * Router that fails every request with the given error.
 */
class ErrorRouter(val error: Exception): Router {

    /**
     * Always throws the stored exception, so this router never returns a route.
     */
    override fun route(key: Key, requestMetadata: RequestMetadata): Array<OutboundRoute<*>> {
        throw error
    }
}
