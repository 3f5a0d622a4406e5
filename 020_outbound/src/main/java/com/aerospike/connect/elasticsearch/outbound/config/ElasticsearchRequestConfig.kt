/*
 * Holds per-request HTTP client settings for the Elasticsearch outbound connection, bound from
 * configuration through the kebab-case keys named in each @JsonProperty. The proxy is an HttpHost,
 * for which HttpHostMixIn in this package declares a hostname, port and scheme creator. The local
 * address is read through InetAddressDeserializer rather than the default handling for
 * InetAddress.
 */
package com.aerospike.connect.elasticsearch.outbound.config

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.net.InetAddress
import org.apache.http.HttpHost

/**
 * Every constructor parameter has a default: redirects, authentication, content compression and
 * URI normalization are on, while circular redirects, expect-continue and the stale-connection
 * check are off. Up to 50 redirects are allowed, each of the three timeouts is -1, and the cookie
 * spec and both auth-scheme lists are null.
 */
data class ElasticsearchRequestConfig(
    @JsonProperty("expect-continue-enabled")
    val expectContinueEnabled: Boolean = false,

    @JsonProperty("proxy")
    val proxy: HttpHost? = null,

    @JsonProperty("local-address")
    @JsonDeserialize(using = InetAddressDeserializer::class)
    val localAddress: InetAddress? = null,

    @JsonProperty("stale-connection-check-enabled")
    val staleConnectionCheckEnabled: Boolean = false,

    @JsonProperty("cookie-spec")
    val cookieSpec: String? = null,

    @JsonProperty("redirects-enabled")
    val redirectsEnabled: Boolean = true,

    @JsonProperty("relative-redirects-allowed")
    val relativeRedirectsAllowed: Boolean = true,

    @JsonProperty("circular-redirects-allowed")
    val circularRedirectsAllowed: Boolean = false,

    @JsonProperty("max-redirects")
    val maxRedirects: Int = 50,

    @JsonProperty("authentication-enabled")
    val authenticationEnabled: Boolean = true,

    @JsonProperty("target-preferred-auth-schemes")
    val targetPreferredAuthSchemes: List<String>? = null,

    @JsonProperty("proxy-preferred-auth-schemes")
    val proxyPreferredAuthSchemes: Collection<String>? = null,

    @JsonProperty("connection-request-timeout")
    val connectionRequestTimeout: Int = -1,

    @JsonProperty("connect-timeout")
    val connectTimeout: Int = -1,

    @JsonProperty("socket-timeout")
    val socketTimeout: Int = -1,

    @JsonProperty("content-compression-enabled")
    val contentCompressionEnabled: Boolean = true,

    @JsonProperty("normalize-uri")
    val normalizeUri: Boolean = true
)
