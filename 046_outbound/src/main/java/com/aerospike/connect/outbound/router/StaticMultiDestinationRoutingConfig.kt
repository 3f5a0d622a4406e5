/*
 * Holds the fixed destinations for multi-destination routing, and validation rejects an empty set.
 */
package com.aerospike.connect.outbound.router

public data class StaticMultiDestinationRoutingConfig(val destinations: Set<InternalOutboundRoute>) : RoutingConfig {
    override fun validate() {
        super.validate()
        require(destinations.isNotEmpty()) {
            "at least one destination should be specified"
        }
    }
}
