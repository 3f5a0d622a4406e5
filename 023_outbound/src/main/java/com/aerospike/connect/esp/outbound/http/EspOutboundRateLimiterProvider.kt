/*
 * Builds one rate limiter for each configured URL and health-check URL when the object is
 * constructed. Each limiter is identified by the URL's scheme, user info, host and port, with
 * path, query and fragment dropped. Callers then find the limiter for a full request URL by a
 * prefix match against the configured URLs.
 */
package com.aerospike.connect.esp.outbound.http

import com.aerospike.connect.esp.outbound.config.EspOutboundDestinationConfig
import com.aerospike.connect.outbound.ratelimiter.RateLimiter
import com.aerospike.connect.outbound.ratelimiter.RateLimiterFactory
import com.aerospike.connect.outbound.ratelimiter.RateLimiterMetadata
import jakarta.inject.Inject
import jakarta.inject.Named
import jakarta.inject.Singleton
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

@Singleton
class EspOutboundRateLimiterProvider @Inject constructor(@Named("com.aerospike.connect.esp.EspOutboundDestinationGuiceModule.destinationId")
                                                         private val destinationId: String,
                                                         destinationConfig: EspOutboundDestinationConfig,
                                                         @Named("com.aerospike.connect.esp.EspOutboundDestinationGuiceModule.rateLimiter")
                                                         private val rateLimiterFactory: RateLimiterFactory) {
    private val perUrlRateLimiters = (destinationConfig.urls + destinationConfig.healthCheckUrls).associateWithTo(ConcurrentHashMap()) { url ->
        val baseUri = URI(url)
        val endpoint = URI(
            baseUri.scheme,
            baseUri.userInfo,
            baseUri.host,
            baseUri.port,
            null,
            null,
            null
        ).toString() // Path here shouldn't matter
        val endPointId = endpoint.replace("^.*?://".toRegex(), "")
        val rateLimiterId = "requests-queued-$destinationId-$endPointId"
        val displayName = "destination_requests"
        return@associateWithTo rateLimiterFactory.getRateLimiter<Unit>(RateLimiterMetadata(rateLimiterId, displayName, endpoint,
            listOf("destination" to destinationId, PROMETHEUS_METRIC_ENDPOINT_LABEL to endPointId)))
    }

    fun getRateLimiter(url: String): RateLimiter<Unit> {
        // Keys are the configured URL strings, so a request URL matches any configured URL it
        // starts with. When several match, the map's iteration order decides which one wins. No
        // match raises an AssertionError.
        val key = perUrlRateLimiters.keys.firstOrNull { url.startsWith(it) } ?: throw AssertionError("Rate limiter for $url missing")
        // The key came from this map and no entries are ever removed, so this lookup finds it.
        return perUrlRateLimiters[key]!!
    }
    companion object {
        const val PROMETHEUS_METRIC_ENDPOINT_LABEL = "destination_endpoint"
    }
}
