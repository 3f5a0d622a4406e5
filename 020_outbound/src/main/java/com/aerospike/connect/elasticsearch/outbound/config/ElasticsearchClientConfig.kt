/*
 * Holds the Elasticsearch client settings that Jackson binds from hyphenated configuration keys,
 * with defaults for every setting except the cluster configuration. The I/O thread count defaults
 * to the number of available processors, and the user agent defaults to the connector name and
 * version joined by a colon. validate() checks the settings in a fixed order, mostly by calling
 * validate() on the nested cluster, authentication, TLS and transport option objects. It stops
 * with IllegalArgumentException at the first failure.
 */
package com.aerospike.connect.elasticsearch.outbound.config

import com.aerospike.connect.logging.AboutConnector
import com.aerospike.connect.tls.config.TlsConfig
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The Data Class representing the elasticsearch client configuration for Elasticsearch
 */
data class ElasticsearchClientConfig(
    @JsonProperty("cluster-config")
    val clusterConfig: ElasticsearchClusterType,

    @JsonProperty("default-headers")
    val defaultHeaders: Map<String, String> = emptyMap(),

    @JsonProperty("enable-compression")
    val enableCompression: Boolean = false,

    @JsonProperty("path-prefix")
    val pathPrefix: String = "",

    @JsonProperty("meta-header-enabled")
    val metaHeaderEnabled: Boolean = false,

    @JsonProperty("strict-deprecation-mode-enabled")
    val strictDeprecationModeEnabled: Boolean = false,

    @JsonProperty("auth-config")
    val authConfig: ElasticsearchAuthenticationType =
        ElasticsearchAuthenticationTypeNone(),

    @JsonProperty("tls-config")
    val tlsConfig: TlsConfig? = null,

    @JsonProperty("transport-options")
    val elasticsearchTransportOptions: ElasticsearchTransportOptions? = null,

    @JsonProperty("elasticsearch-request-config")
    val elasticsearchRequestConfig: ElasticsearchRequestConfig? = null,

    @JsonProperty("max-conn-total")
    val maxConnTotal: Int = 0,

    @JsonProperty("max-conn-per-route")
    val maxConnPerRoute: Int = 0,

    @JsonProperty("conn-time-to-live-millis")
    val connTimeToLiveMillis: Long = -1,

    @JsonProperty("io-thread-count")
    val ioThreadCount: Int = Runtime.getRuntime().availableProcessors(),

    @JsonProperty("user-agent")
    val userAgent: String = AboutConnector.name + ":" + AboutConnector.version,

    @JsonProperty("cookie-management-disabled")
    val cookieManagementDisabled: Boolean = false,

    @JsonProperty("auth-caching-disabled")
    val authCachingDisabled: Boolean = false,

    @JsonProperty("connection-state-disabled")
    val connectionStateDisabled: Boolean = false,
) {

    /**
     * Validates that the elasticsearch client configuration is correct
     *
     * @throws IllegalArgumentException If any of the elasticsearch client configuration is invalid
     */
    fun validate() {
        // The cluster configuration is checked first, so its error is reported before any other
        // setting's.
        clusterConfig.validate()
        // isBlank rejects both an empty key and a whitespace-only key such as "  ". Header values
        // are not checked.
        if (defaultHeaders.keys.any { key -> key.isBlank() }) {
            throw IllegalArgumentException("empty keys are not allowed for default-headers")
        }
        // authConfig is never null because it defaults to the no-authentication type, so this call
        // always runs.
        authConfig.validate()
        // The safe call skips validation when TLS or transport options are absent.
        tlsConfig?.validate()
        elasticsearchTransportOptions?.validate()
    }
}
