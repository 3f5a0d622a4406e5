package com.aerospike.connect.outbound.elasticsearch.config

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * The Elasticsearch bulk operation an Aerospike write becomes (`aerospike-write-operation-mapping`), chosen by
 * its `operation-type`.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "operation-type")
@JsonSubTypes(
    JsonSubTypes.Type(IndexOperationConfig::class, name = "index"),
    JsonSubTypes.Type(CreateOperationConfig::class, name = "create"),
    JsonSubTypes.Type(UpdateOperationConfig::class, name = "update"),
)
sealed interface WriteOperationConfig

/** Index the record as the document (replacing one with the same id). */
data class IndexOperationConfig @JsonCreator constructor(
    @JsonProperty("dynamic-templates") val dynamicTemplates: Map<String, String>? = null,
) : WriteOperationConfig

/** Create the document; one with the same id is not replaced. */
data class CreateOperationConfig @JsonCreator constructor(
    @JsonProperty("dynamic-templates") val dynamicTemplates: Map<String, String>? = null,
) : WriteOperationConfig

/** Update the document with the record's fields, creating it with them when `doc-as-upsert` is set. */
data class UpdateOperationConfig @JsonCreator constructor(
    @JsonProperty("doc-as-upsert") val docAsUpsert: Boolean? = null,
    @JsonProperty("retry-on-conflict") val retryOnConflict: Int? = null,
) : WriteOperationConfig
