/*
 * Polymorphic authentication setting. Jackson reads the "type" property to pick basic, token,
 * api-key or none, keeps that property visible to the chosen class, and skips unknown fields. Each
 * variant checks its own inputs in validate and builds its payload when asked.
 */
package com.aerospike.connect.elasticsearch.outbound.config

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type",
    visible = true
)
@JsonSubTypes(
    JsonSubTypes.Type(value = ElasticsearchAuthenticationTypeBasic::class, name = "basic"),
    JsonSubTypes.Type(value = ElasticsearchAuthenticationTypeToken::class, name = "token"),
    JsonSubTypes.Type(value = ElasticsearchAuthenticationTypeApiKey::class, name = "api-key"),
    JsonSubTypes.Type(value = ElasticsearchAuthenticationTypeNone::class, name = "none")
)
@JsonIgnoreProperties(ignoreUnknown = true)
interface ElasticsearchAuthenticationType {
    @Throws(Exception::class)
    fun validate()
    /**
     * The result type depends on the variant: token and api-key return a header, and basic returns
     * a credentials provider.
     */
    fun getAuthenticationPayload(): Any?
}
