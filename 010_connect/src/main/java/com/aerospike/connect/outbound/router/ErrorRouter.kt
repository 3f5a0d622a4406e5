/*
 * A router that fails every route call by rethrowing the exception it was built with.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.server.RequestMetadata

class ErrorRouter(val error: Exception) : TopicOutboundRouter {
    override fun route(key: Key, requestMetadata: RequestMetadata): TopicOutboundRoute {
        throw error
    }
}
