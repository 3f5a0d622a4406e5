/*
 * An authentication choice that needs nothing: validation always passes and the payload is null.
 */
package com.aerospike.connect.elasticsearch.outbound.config

/**
 * No authentication: no credentials or authorization header are sent.
 */
class ElasticsearchAuthenticationTypeNone : ElasticsearchAuthenticationType {
    override fun validate() {}

    override fun getAuthenticationPayload(): Any? = null

    /**
     * Instances hold no state, so any two are equal and share the class's hash code.
     */
    override fun equals(other: Any?) = other is ElasticsearchAuthenticationTypeNone
    override fun hashCode() = javaClass.hashCode()
    override fun toString() = "ElasticsearchAuthenticationTypeNone"
}
