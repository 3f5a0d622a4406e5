/*
 * Carries the cloud-id of a cloud-hosted Elasticsearch cluster and implements the cluster type's
 * validate() check.
 */
package com.aerospike.connect.elasticsearch.outbound.config

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Class to encapsulate the Elasticsearch cloud cluster type.
 */
data class ElasticsearchClusterTypeCloud(
    @JsonProperty("cloud-id")
    val cloudId: String,
) : ElasticsearchClusterType {

    override fun validate() {
        // Whitespace-only ids fail as well as empty ones.
        if (cloudId.isBlank()) {
            throw IllegalArgumentException("cloud-id cannot be blank")
        }
    }
}
