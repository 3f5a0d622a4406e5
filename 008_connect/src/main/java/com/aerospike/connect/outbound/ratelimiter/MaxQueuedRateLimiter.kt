package com.aerospike.connect.outbound.ratelimiter

import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.codahale.metrics.Counter
import javax.inject.Inject

/**
 * Rate limit access to a resource by limiting the number of requests that can wait on that resource
 * (i.e. are blocked). For example, queued calls to a REST endpoint.
 */
class MaxQueuedRateLimiter<T> @Inject constructor(
    metricRegistry: AerospikeMetricRegistry,
    private val rateLimiterMetadata: RateLimiterMetadata,
    /**
     * The maximum number of requests that may be queued to access this resource. Accessing the resource
     * throws an exception once this many requests are queued.
     */
    private val maxQueued: Int,
    maxQueuedHwmPct: Int,
) : RateLimiter<T> {
    /**
     * Kept as a float so small limits keep their fraction: maxQueued 5 at 30% gives 1.5, not 1.
     */
    private val queuedHwm = maxQueued * maxQueuedHwmPct / 100F

    private var queuedCounter: Counter =
        metricRegistry.counter(
            rateLimiterMetadata.serviceId,
            metricName = rateLimiterMetadata.metricName,
            labels = listOf("status" to "queued") + rateLimiterMetadata.labels,
        )

    override suspend fun accessResource(resourceAccessor: suspend () -> T): T {
        // The counter holds calls currently inside accessResource; reject before running the
        // accessor once it reaches maxQueued.
        if (queuedCounter.count >= maxQueued) {
            throw RateLimitExceeded("Max requests queued $maxQueued exceeded for ${rateLimiterMetadata.resourceName}")
        }

        queuedCounter.inc()
        try {
            return resourceAccessor()
        } finally {
            // Decrement even when the accessor throws or the coroutine is cancelled.
            queuedCounter.dec()
        }
    }

    override fun highWaterMarkBreached() = queuedCounter.count >= queuedHwm
}
