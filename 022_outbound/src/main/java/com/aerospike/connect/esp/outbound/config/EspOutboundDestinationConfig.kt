/*
 * Holds the settings for one outbound HTTP destination, read from configuration by Jackson, and
 * derives the values the sender needs: normalised URLs, health-check URLs, the set of success
 * status codes and randomised connection expiry times. The URL list is built lazily from the raw
 * "urls" entries, but building the health-check URLs reads it during construction, so a
 * non-http(s) scheme fails as soon as the object is created. validate() should be called before
 * the getters are used, since only it enforces the ranges those getters rely on.
 */
package com.aerospike.connect.esp.outbound.config

import com.aerospike.connect.tls.config.TlsConfig
import com.fasterxml.jackson.annotation.JsonProperty
import java.net.URI
import kotlin.random.Random

/**
 * The value -1 in the queued-requests and TTL fields means "not set". The default fudge is the
 * smaller of connectTimeout and connectionTtl - 1: a TTL of 200 gives 199, and the default TTL of
 * -1 gives -2, which is never checked or used while the TTL stays -1.
 */
data class EspOutboundDestinationConfig(
    @JsonProperty("urls")
    private val inputUrls: List<String>,

    val protocol: Protocol = Protocol.HTTP_2,

    val compression: Compression = Compression.None,

    @JsonProperty("compression-threshold")
    val compressionThreshold: Int = 0,

    @JsonProperty("tls")
    val tlsConfig: TlsConfig? = null,

    @JsonProperty("max-connections-per-endpoint")
    val maxConnectionsPerEndpoint: Int = 1,

    @JsonProperty("max-requests-queued-per-endpoint")
    val userMaxRequestsQueuedPerEndpoint: Int = -1,

    @JsonProperty("max-requests-queued-hwm-pct-per-endpoint")
    val maxRequestsQueuedHwmPctPerEndpoint: Int = 80,

    @JsonProperty("call-timeout")
    val callTimeout: Long = 1000L,

    @JsonProperty("connect-timeout")
    val connectTimeout: Long = 300L,

    @JsonProperty("connection-ttl")
    val connectionTtl: Long = -1L,

    @JsonProperty("connection-ttl-fudge")
    val connectionTtlFudge: Long = connectTimeout.coerceAtMost(connectionTtl - 1L),

    @JsonProperty("headers")
    val headersConfig: EspOutboundDestinationHeadersConfig =
        EspOutboundDestinationHeadersConfig(),

    @JsonProperty("health-check")
    val healthCheckConfig: HealthCheckConfig = HealthCheckConfig(),

    @JsonProperty("http-success-status-codes")
    val httpSuccessStatusCodesConfig: List<String>? = null
) {
    /**
     * Each entry is parsed as a URI, and only the http and https schemes are accepted (in any
     * letter case). The accepted URIs are turned back into strings through URL.
     */
    val urls: List<String> by lazy {
        val uris = inputUrls.map { URI.create(it) }

        val allowedSchemes = setOf("http", "https")
        val inValidUrls = uris.filter { !allowedSchemes.contains(it.scheme.lowercase()) }
        if (inValidUrls.isNotEmpty()) throw Exception("only http and https schemes are allowed in URLs - $inValidUrls")

        uris.map { it.toURL().toString() }
    }

    val healthCheckUrls: List<String> = urls.map {
        val uri = URI(it)
        val target = healthCheckConfig.target
        if (target != null) {
            URI(
                uri.scheme, uri.userInfo, uri.host, uri.port,
                if (target.isBlank() || target.startsWith('/')) target else "/$target",
                uri.query, uri.fragment
            ).toString()
        } else {
            it
        }
    }

    /**
     * The parsed ranges are merged in order, and codes that appear more than once are kept only
     * once. A null list gives 200..299, but an empty list gives an empty set.
     */
    val httpSuccessStatusCodes: Set<Int> =
        httpSuccessStatusCodesConfig?.let { statusCodes ->
            val parser = HttpStatusCodeParser()
            statusCodes
                .map { parser.parse(it) }
                .fold(LinkedHashSet()) { acc, httpSuccessStatusCodeRange ->
                    acc.addAll(httpSuccessStatusCodeRange)
                    acc
                }
        } ?: ((200..299).toSet())

    fun validate() {
        validateUrls()

        // A value of -1 is allowed because it makes getMaxRequestsQueuedPerEndpoint use the
        // caller's fallback.
        if (userMaxRequestsQueuedPerEndpoint != -1 && userMaxRequestsQueuedPerEndpoint <= 0) {
            throw IllegalArgumentException(
                "max-requests-queued-per-endpoint $userMaxRequestsQueuedPerEndpoint should be greater than 0"
            )
        }

        if (maxRequestsQueuedHwmPctPerEndpoint < 0 || maxRequestsQueuedHwmPctPerEndpoint > 100) {
            throw IllegalArgumentException(
                "max-requests-queued-hwm-pct-per-endpoint $maxRequestsQueuedHwmPctPerEndpoint " +
                    "should be between 0 and 100 inclusive"
            )
        }

        if (maxConnectionsPerEndpoint < 1) {
            throw IllegalArgumentException(
                "max-connections-per-endpoint $maxConnectionsPerEndpoint should be greater than 0"
            )
        }

        if (connectTimeout <= 0) {
            throw IllegalArgumentException("connect-timeout $connectTimeout should be greater than 0")
        }

        // The call timeout must be larger than the connect timeout, not just positive.
        if (callTimeout <= 0 || callTimeout <= connectTimeout) {
            throw IllegalArgumentException(
                "call-timeout $callTimeout should be greater than 0 and connect-timeout $connectTimeout"
            )
        }

        if (connectionTtl != -1L && connectionTtl <= 0) {
            throw IllegalArgumentException(
                "connection-ttl $connectionTtl should be -1 or greater than 0"
            )
        }

        // The upper bound of Int.MAX_VALUE keeps the toInt() in getConnectionExpireTimeNanos from
        // losing digits.
        if (connectionTtl != -1L &&
            (
                connectionTtlFudge < 0 ||
                    connectionTtlFudge >= connectionTtl ||
                    connectionTtlFudge > Int.MAX_VALUE.toLong()
                )
        ) {
            throw IllegalArgumentException(
                "connection-ttl-fudge $connectionTtlFudge should be between 0 and ${Int.MAX_VALUE} " +
                    "inclusive and less than the connection-ttl $connectionTtl"
            )
        }

        healthCheckConfig.validate()

        if (healthCheckConfig.callTimeout <= 0 || healthCheckConfig.callTimeout <= connectTimeout) {
            throw IllegalArgumentException(
                "health check call-timeout ${healthCheckConfig.callTimeout} should be greater than 0 " +
                    "and connect-timeout $connectTimeout"
            )
        }

        tlsConfig?.validate()
    }

    fun getMaxRequestsQueuedPerEndpoint(fallback: Int) =
        if (userMaxRequestsQueuedPerEndpoint != -1) userMaxRequestsQueuedPerEndpoint else fallback

    private fun validateUrls() {
        if (urls.isEmpty())
            throw IllegalArgumentException("empty destination - at least one destination URL should be specified")

        val uris = urls.map { URI(it) }
        val duplicateEndPoints =
            uris.groupBy { "[${it.host}][${it.port}]" }
                .filter { (it.value.size > 1) }

        if (duplicateEndPoints.isNotEmpty())
            throw IllegalArgumentException("conflicting schemas specified for the same endpoint in ${duplicateEndPoints.values.flatten()}")
    }

    /**
     * The result is a System.nanoTime()-based deadline. The fudge is a random size from 0 to
     * connectionTtlFudge with a random sign. With a TTL of 10000 and a fudge of 300, the expiry
     * falls 9700 to 10300 ms from now. A TTL of zero or less returns -1.
     */
    fun getConnectionExpireTimeNanos(): Long {
        return if (connectionTtl > 0) {
            // Shift the expiry by a random amount within +/- connectionTtlFudge milliseconds.
            val fudge = Random.nextInt(connectionTtlFudge.toInt() + 1) * if (Random.nextBoolean()) -1 else 1
            System.nanoTime() + (connectionTtl + fudge) * 1_000_000
        } else {
            -1L
        }
    }
}
