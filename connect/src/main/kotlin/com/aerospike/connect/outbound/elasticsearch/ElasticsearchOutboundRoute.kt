package com.aerospike.connect.outbound.elasticsearch

import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.routing.OutboundRouteType

/**
 * A route to an Elasticsearch index, given by its name.
 */
data class ElasticsearchOutboundRoute(private val index: String) : OutboundRoute<String> {
    override fun getRouteType(): OutboundRouteType = OutboundRouteType.INDEX

    override fun getRoute(): String = index
}
