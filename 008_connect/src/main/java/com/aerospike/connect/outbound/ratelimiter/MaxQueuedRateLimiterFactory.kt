/*
 * Creates a MaxQueuedRateLimiter for each requested resource, giving every one the same registry,
 * queue limit and high-water-mark percentage.
 */
package com.aerospike.connect.outbound.ratelimiter

import com.aerospike.connect.metrics.AerospikeMetricRegistry
import javax.inject.Inject

class MaxQueuedRateLimiterFactory @Inject constructor(
    private val metricRegistry: AerospikeMetricRegistry,
    private val maxQueued: Int,
    private val maxRequestsQueuedHwmPctPerEndpoint: Int,
) : RateLimiterFactory {
    override fun <T> getRateLimiter(rateLimiterMetadata: RateLimiterMetadata): RateLimiter<T> {
        // Each call builds a new limiter, whose queued counter is looked up from this metadata.
        return MaxQueuedRateLimiter(
            metricRegistry,
            rateLimiterMetadata,
            maxQueued,
            maxRequestsQueuedHwmPctPerEndpoint,
        )
    }
}
