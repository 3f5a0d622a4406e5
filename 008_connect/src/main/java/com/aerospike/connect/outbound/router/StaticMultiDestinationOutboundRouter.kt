/*
 * Returns the config's destinations as topic routes for every key. The request metadata is
 * ignored.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.server.RequestMetadata

import javax.inject.Inject

class StaticMultiDestinationOutboundRouter @Inject constructor(staticMultiDestinationRoutingConfig : StaticMultiDestinationRoutingConfig) : Router {

    /**
     * Copied once at construction, so later changes to the config's list are not seen.
     */
    private val destinations : Array<TopicOutboundRoute> = staticMultiDestinationRoutingConfig.destinations.toTypedArray()

    override fun route(key: Key, requestMetadata: RequestMetadata): Array<out OutboundRoute<*>> {
        // The same array instance is returned on each call.
        return destinations
    }
}
