/*
 * Holds the settings for one outbound HTTP destination and derives from them the values the sender
 * uses. The URL list is parsed lazily and checked for an http or https scheme, with every URL
 * sharing one scheme. The health-check URL initializer reads that list while the object is built,
 * so a bad scheme fails at construction. validate() checks the numeric ranges, duplicate host and
 * port pairs, and the nested health-check and TLS settings, and should run before the other values
 * are relied on.
 */
package com.aerospike.connect.esp.outbound.config

import com.aerospike.connect.tls.config.TlsConfig
import com.fasterxml.jackson.annotation.JsonProperty
import java.net.URI
import kotlin.math.max
import kotlin.random.Random

/**
 * POJO wrapper for configuration for an ESP Outbound destination (HTTP API)
 */

data class EspOutboundDestinationConfig(
    @JsonProperty("urls") private val inputUrls: List<String>,
    val protocol: Protocol = Protocol.HTTP_2,
    val compression: Compression = Compression.None,
    @JsonProperty("compression-threshold") val compressionThreshold: Int = 0,
    @JsonProperty("tls") val tlsConfig: TlsConfig? = null,

    @JsonProperty("max-connections-per-endpoint") val maxConnectionsPerEndpoint: Int = 1,
    @JsonProperty("min-connections-per-endpoint") val minConnectionsPerEndpoint: Int = max(1, maxConnectionsPerEndpoint / 2),

    @JsonProperty("max-requests-queued-per-endpoint") val userMaxRequestsQueuedPerEndpoint: Int = -1,
    @JsonProperty("max-requests-queued-hwm-pct-per-endpoint") val maxRequestsQueuedHwmPctPerEndpoint: Int = 80,

    @JsonProperty("call-timeout") val callTimeout: Long = 1000L,
    @JsonProperty("connect-timeout") val connectTimeout: Long = 300L,
    @JsonProperty("connection-ttl") val connectionTtl: Long = -1L, // in Millis

    /* the time to tweak the connection time to live delay by, randomly up or down */

    @JsonProperty("connection-ttl-fudge") val connectionTtlFudge: Long = connectTimeout.coerceAtMost(connectionTtl - 1L),

    @JsonProperty("headers") val headersConfig: EspOutboundDestinationHeadersConfig = EspOutboundDestinationHeadersConfig(),

    @JsonProperty("health-check") val healthCheckConfig: HealthCheckConfig = HealthCheckConfig(),
    @JsonProperty("http-success-status-codes") val httpSuccessStatusCodesConfig: List<String>? = null,
    @JsonProperty("http2-max-concurrent-streams") val http2MaxConcurrentStreams: Long = 100L
) {
    // Each entry goes through URI.create, which throws IllegalArgumentException on malformed
    // syntax, and comes back as the string form of its URL.
    val urls: List<String> by lazy {
        val uris = inputUrls.map { URI.create(it) }

        val allowedSchemes = setOf("http", "https")
        val inValidUrls = uris.filter { !allowedSchemes.contains(it.scheme.lowercase()) }
        if (inValidUrls.isNotEmpty()) {
            throw IllegalArgumentException("only http and https schemes are allowed in URLs - ${inValidUrls}")
        }
        val uniqueHttpSchemes = uris.map{ it.scheme}.toSet()
        if (uniqueHttpSchemes.size != 1 && uris.isNotEmpty()) {
            throw IllegalArgumentException("all urls should have the same http scheme")
        }

        uris.map { it.toURL().toString() }
    }

    val healthCheckUrls = urls.map {
        val uri = URI(it);
        healthCheckConfig.target?.let { target ->
            URI(
                uri.scheme, uri.userInfo, uri.host, uri.port, if (target.isNotBlank() && target.first() != '/') "/$target" else target, uri.query, uri.fragment
            ).toString()
        } ?: it
    }

    // With no configured codes the success set is 200 through 299. Otherwise it is the union of
    // the code collections parsed from each entry, so repeated codes collapse.
    val httpSuccessStatusCodes = if (httpSuccessStatusCodesConfig == null) {
        (200..299).toSet()
    } else {
        val parser = HttpStatusCodeParser()
            httpSuccessStatusCodesConfig.map ( parser::parse ).fold (mutableSetOf<Int>()) { acc, codes ->
            acc.addAll(codes)
            acc
        }
    }

    fun validate() {
        validateUrls()

        // -1 is the "not set" marker that getMaxRequestsQueuedPerEndpoint replaces with the
        // caller's default. Any other value must be positive.
        if (userMaxRequestsQueuedPerEndpoint != -1 && userMaxRequestsQueuedPerEndpoint <= 0) {
            throw IllegalArgumentException("max-requests-queued-per-endpoint $userMaxRequestsQueuedPerEndpoint should be greater than 0")
        }

        if (maxRequestsQueuedHwmPctPerEndpoint !in 0..100) {
            throw IllegalArgumentException("max-requests-queued-hwm-pct-per-endpoint ${maxRequestsQueuedHwmPctPerEndpoint} should be between 0 and 100 inclusive")
        }

        if (maxConnectionsPerEndpoint < 1) {
            throw IllegalArgumentException("max-connections-per-endpoint ${maxConnectionsPerEndpoint} should be greater than 0")
        }

        // The default min is max(1, max / 2), so a max of 5 gives 2 and a max of 1 gives 1. An
        // explicit min above the max is rejected here.
        if (minConnectionsPerEndpoint !in 1..maxConnectionsPerEndpoint) {
            throw IllegalArgumentException("min-connections-per-endpoint ${minConnectionsPerEndpoint} should be >= 1 and <= max-connections-per-endpoint ${maxConnectionsPerEndpoint}")
        }

        if (http2MaxConcurrentStreams < 1) {
            throw IllegalArgumentException("http2-max-concurrent-streams $http2MaxConcurrentStreams should be greater than 0")
        }

        if (connectTimeout <= 0L) {
            throw IllegalArgumentException("connect-timeout $connectTimeout should be greater than 0")
        }

        // The call timeout must be strictly larger than the connect timeout; the defaults 1000 and
        // 300 pass.
        if (callTimeout <= 0L || callTimeout <= connectTimeout) {
            throw IllegalArgumentException("call-timeout $callTimeout should be greater than 0 and connect-timeout $connectTimeout")
        }

        if (connectionTtl != -1L && connectionTtl <= 0L) {
            throw IllegalArgumentException("connection-ttl $connectionTtl should be -1 or greater than 0")
        }


        // The fudge defaults to min(connectTimeout, ttl - 1), so a ttl of 500 gives 300 and a ttl
        // of 200 gives 199. The Int.MAX_VALUE bound keeps the toInt() in
        // getConnectionExpireTimeNanos exact.
        if (connectionTtl != -1L && (connectionTtlFudge !in 0 until connectionTtl || connectionTtlFudge > Int.MAX_VALUE)) {
            throw IllegalArgumentException("connection-ttl-fudge $connectionTtlFudge should be between 0 and ${Int.MAX_VALUE} inclusive and less than the " +
                "connection-ttl ${connectionTtl}")
        }

        healthCheckConfig.validate()
        // The health-check call timeout must also exceed the shared connect timeout.
        if (healthCheckConfig.callTimeout <= 0 || healthCheckConfig.callTimeout <= connectTimeout) {
            throw IllegalArgumentException("health check call-timeout ${healthCheckConfig.callTimeout} should be greater than 0 and connect-timeout $connectTimeout")
        }

        tlsConfig?.validate()
    }


    /**
     * Returns the user configured max requests queued per endpoint, or [defaultValue] if it was not specified.
     */
    fun getMaxRequestsQueuedPerEndpoint(defaultValue: Int): Int {
        return if (userMaxRequestsQueuedPerEndpoint != -1) userMaxRequestsQueuedPerEndpoint else defaultValue
    }

    private fun validateUrls() {

        if (urls.isEmpty()) {
            throw IllegalArgumentException("empty destination - at least one destination URL should be specified")
        }

        val uris = urls.map { URI(it) }
        val duplicateEndPoints =
            uris.groupBy {
                "[${it.host}][${it.port}]"
            }.filter { it.value.size > 1 }
        if (duplicateEndPoints.isNotEmpty()) {
            throw IllegalArgumentException("conflicting schemas specified for the same endpoint in ${duplicateEndPoints.values.flatten()}")
        }
    }

    // the connection expire time in nanos, with the ttl randomly moved up or down by at most the fudge,
    // or -1 when connections have no ttl
    @Suppress("MemberVisibilityCanBePrivate")
    fun getConnectionExpireTimeNanos(): Long {
        if (connectionTtl > 0L) {
            // nextInt excludes its upper bound, so the + 1 makes the fudge itself reachable. With
            // ttl 1000 and fudge 300, the expiry lands 700 to 1300 ms from now.
            var fudge = Random.nextInt(0, connectionTtlFudge.toInt() + 1)
            if (Random.nextBoolean()) {
                fudge *= -1
            }
            // The ttl is in milliseconds, so multiplying by 1_000_000 converts it to nanoseconds
            // to match System.nanoTime.
            return System.nanoTime() + (connectionTtl + fudge) * 1_000_000
        } else {
            // A ttl of -1 (no ttl) returns -1 instead of a time.
            return -1
        }
    }
}
