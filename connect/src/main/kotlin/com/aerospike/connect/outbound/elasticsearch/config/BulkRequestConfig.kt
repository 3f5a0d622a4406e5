/*
 * Jackson builds this through the annotated constructor, so the property names in the
 * configuration are the @JsonProperty names. The private write operation mapping is read only
 * through aerospikeWriteOperationMapping, which turns an absent mapping into index operations with
 * no dynamic templates; the other optional request parameters stay null when absent.
 */
package com.aerospike.connect.outbound.elasticsearch.config

import co.elastic.clients.elasticsearch._types.Refresh
import co.elastic.clients.elasticsearch._types.VersionType
import co.elastic.clients.elasticsearch._types.WaitForActiveShards
import com.aerospike.connect.outbound.config.DynamicFieldSource
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The connector specific `bulk-request-config`: how records become the operations of an Elasticsearch bulk
 * request and the request's parameters. Unset values are not sent.
 */
data class BulkRequestConfig @JsonCreator constructor(
    @JsonProperty("aerospike-write-operation-mapping")
    private val writeOperationMapping: WriteOperationConfig?,
    @JsonProperty("refresh") val refresh: Refresh?,
    @JsonProperty("timeout") val timeout: String?,
    @JsonProperty("wait-for-active-shards") val waitForActiveShards: WaitForActiveShards?,
    @JsonProperty("routing") val routing: DynamicFieldSource?,
    @JsonProperty("pipeline") val pipeline: String?,
    @JsonProperty("require-alias") val requireAlias: Boolean?,
    @JsonProperty("if-primary-term") val ifPrimaryTerm: Long?,
    @JsonProperty("if-seq-no") val ifSeqNo: Long?,
    @JsonProperty("version") val version: Long?,
    @JsonProperty("version-type") val versionType: VersionType?,
    @JsonProperty("ignore-aerospike-delete") val ignoreAerospikeDelete: Boolean,
) {
    /** Aerospike writes are indexed unless configured otherwise. */
    val aerospikeWriteOperationMapping: WriteOperationConfig = writeOperationMapping ?: IndexOperationConfig()

    /**
     * Takes no settings: build gives a configuration with every optional value null and
     * ignore-aerospike-delete false, so it maps writes to index operations.
     */
    class Builder {
        fun build() = BulkRequestConfig(null, null, null, null, null, null, null, null, null, null, null, false)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
