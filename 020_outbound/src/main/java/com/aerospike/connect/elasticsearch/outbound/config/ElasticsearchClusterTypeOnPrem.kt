/*
 * Describes an on-premises cluster given as an explicit node list, which validate rejects when
 * empty.
 */
package com.aerospike.connect.elasticsearch.outbound.config

import org.elasticsearch.client.Node

data class ElasticsearchClusterTypeOnPrem(
    val nodes: List<Node>,
) : ElasticsearchClusterType {

    override fun validate() {
        require(nodes.isNotEmpty()) { "nodes cannot be empty" }
    }
}
