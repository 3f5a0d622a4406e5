/*
 * Builds one rate limiter for each configured destination URL and health-check URL, and hands out
 * the matching limiter for a request URL. Each limiter is named and labelled from the URL's
 * scheme, user info, host and port, so URLs that differ only in path or query get separate
 * limiters with the same labels. Lookup matches by string prefix against the configured URLs, so a
 * request URL with extra path or query text still finds its limiter.
 */
package com.aerospike.connect.esp.outbound.http

import com.aerospike.connect.esp.outbound.config.EspOutboundDestinationConfig
import com.aerospike.connect.outbound.ratelimiter.RateLimiter
import com.aerospike.connect.outbound.ratelimiter.RateLimiterFactory
import com.aerospike.connect.outbound.ratelimiter.RateLimiterMetadata
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

@Singleton
class EspOutboundRateLimiterProvider @Inject constructor(
    @Named("com.aerospike.connect.esp.EspOutboundDestinationGuiceModule.destinationId") destinationId: String,
    destinationConfig: EspOutboundDestinationConfig,
    @Named("com.aerospike.connect.esp.EspOutboundDestinationGuiceModule.rateLimiter") rateLimiterFactory: RateLimiterFactory,
) {

    private val destinationId = destinationId
    private val rateLimiterFactory = rateLimiterFactory

    /**
     * Keyed by the configured URL string exactly as written; if a URL appears twice, the factory
     * is still called twice and the later entry replaces the earlier one.
     */
    private val perUrlRateLimiters: Map<String, RateLimiter<Unit>> =
        (destinationConfig.urls + destinationConfig.healthCheckUrls)
            .map { url ->
                val uri = URI(url)
                val targetId = URI(
                    uri.scheme, uri.userInfo, uri.host, uri.port, null, null, null
                ).toString()
                val queueId = targetId.replace("^.*?://".toRegex(), "")
                url to rateLimiterFactory.getRateLimiter(
                    RateLimiterMetadata(
                        name = "requests-queued-$destinationId-$queueId",
                        metricName = "destination_requests",
                        description = targetId,
                        selectors = listOf(
                            "destination" to destinationId,
                            PROMETHEUS_METRIC_ENDPOINT_LABEL to queueId,
                        )
                    )
                )
            }.associateTo(ConcurrentHashMap()) { it.first to it.second }

    /**
     * Returns the limiter of the first key, in map iteration order, that is a prefix of the URL;
     * if no key matches, it throws instead of returning null.
     */
    fun getRateLimiter(url: String): RateLimiter<Unit> =
        perUrlRateLimiters.keys.firstOrNull { url.startsWith(it) }
            ?.let { perUrlRateLimiters[it] }
            ?: throw AssertionError("Rate limiter for $url missing")

    companion object {
        const val PROMETHEUS_METRIC_ENDPOINT_LABEL = "destination_endpoint"
    }
}
