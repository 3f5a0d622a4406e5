/*
 * Caps how many resource accesses may be outstanding, counting them in a metrics counter labelled
 * status=queued plus the metadata labels. accessResource increments before running its block and
 * decrements in finally, so a failing block still frees its slot. accessResourceAsync increments
 * and returns a context whose markComplete does the matching decrement. Both water-mark checks
 * read the same counter.
 */
package com.aerospike.connect.outbound.ratelimiter

import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.codahale.metrics.Counter

import jakarta.inject.Inject

/**
 * Provide Maximum number of outstanding running requests.
 */
class MaxQueuedRateLimiter<T> @Inject constructor(
    metricRegistry: AerospikeMetricRegistry,
    private val rateLimiterMetadata: RateLimiterMetadata,
    private val maxQueued: Int,
    maxQueuedHwmPct: Int,
    maxQueuedLwmPct: Int
) : RateLimiter<T> {
    /**
     * Thresholds are percentages of the cap. With maxQueued 1000, an HWM of 80 and an LWM of 20
     * give 800.0 and 200.0.
     */
    private val queuedHwm: Float = maxQueued * maxQueuedHwmPct / 100f
    private val queuedLwm: Float = maxQueued * maxQueuedLwmPct / 100f

    private var queuedCounter: Counter = metricRegistry.counter(
        rateLimiterMetadata.serviceId,
        prometheusMetricName = rateLimiterMetadata.metricName,
        prometheusLabels = listOf("status" to "queued") + rateLimiterMetadata.labels
    )

    override suspend fun accessResource(resourceAccessor: suspend () -> T): T {
        // The cap is inclusive. With maxQueued 1000, a call is refused once 1000 accesses are
        // counted, and the counter is left unchanged.
        if (queuedCounter.count >= maxQueued) {
            throw RateLimitExceeded(
                "Max requests queued $maxQueued exceeded for ${rateLimiterMetadata.resourceName}"
            )
        }

        queuedCounter.inc()

        try {
            return resourceAccessor()
        } finally {
            queuedCounter.dec()
        }
    }

    override fun highWaterMarkBreached(): Boolean = queuedCounter.count >= queuedHwm

    override fun accessResourceAsync(): ResourceAccessContext {
        if (queuedCounter.count >= maxQueued) {
            throw RateLimitExceeded(
                "Max requests queued $maxQueued exceeded for ${rateLimiterMetadata.resourceName}"
            )
        }
        queuedCounter.inc()

        return MaxQueuedResourceAccessContext()
    }

    override fun lowWaterMarkBreached(): Boolean = queuedCounter.count <= queuedLwm

    inner class MaxQueuedResourceAccessContext : ResourceAccessContext {
        override fun markComplete() {
            queuedCounter.dec()
        }
    }
}
