package com.aerospike.connect.elasticsearch.outbound.config

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * The Elasticsearch cluster the client connects to: an Elastic Cloud deployment (`cloud-id`) or the `nodes` of
 * an on-premises cluster, told apart by which of the two is given.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(
    JsonSubTypes.Type(ElasticsearchClusterTypeCloud::class),
    JsonSubTypes.Type(ElasticsearchClusterTypeOnPrem::class),
)
sealed interface ElasticsearchClusterType {
    fun validate()
}
