/*
 * Holds a set of topic routes as the routing configuration and rejects that configuration during
 * validation when the set has no entries.
 */
package com.aerospike.connect.outbound.router

/* Routing configuration for a pre-configured, multi-destination outbound router. */
data class StaticMultiDestinationRoutingConfig
@JvmOverloads
constructor(val destinations: Set<TopicOutboundRoute>) :
        RoutingConfig {

    // Runs the inherited checks first, so an empty set is reported only after those checks pass.
    override fun validate() {
        super.validate()

        if (destinations.isEmpty()) {
            throw IllegalArgumentException("at least one destination should be specified")
        }
    }
}
