/*
 * Sends every record to the same fixed set of destinations taken from its config. The destinations
 * are copied once when the router is built.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.server.RequestMetadata
import jakarta.inject.Inject

public class StaticMultiDestinationOutboundRouter @Inject constructor(
    staticMultiDestinationRoutingConfig: StaticMultiDestinationRoutingConfig
) : Router {
    /**
     * The array order follows the set's iteration order, and this same array instance is returned
     * on every call.
     */
    private val destinations: Array<InternalOutboundRoute> =
        staticMultiDestinationRoutingConfig.destinations.toTypedArray()

    override fun route(key: Key, requestMetadata: RequestMetadata): Array<OutboundRoute<*>> {
        @Suppress("UNCHECKED_CAST")
        return destinations as Array<OutboundRoute<*>>
    }
}
