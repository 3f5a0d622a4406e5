package com.aerospike.connect.outbound.ratelimiter

/**
 * Rate limit access to a resource.
 */
interface RateLimiter<T> {
    /**
     * Throws instead of running resourceAccessor when the limit is reached.
     */
    @Throws(RateLimitExceeded::class)
    suspend fun accessResource(resourceAccessor: suspend () -> T): T

    fun highWaterMarkBreached(): Boolean
}
