package com.aerospike.connect.outbound.ratelimiter

/**
 * Rate limiter is used to rate limit resource access.
 */
interface RateLimiter<T> {
    /**
     * Execute resourceAccessor block giving rate limiter opportunity to vet and keep stats.
     *
     * @param resourceAccessor functional block that accesses the rate limited resource
     * @return outcome of the resourceAccessor
     * @throws RateLimitExceeded if the rate limit is exceeded
     */
    @Throws(RateLimitExceeded::class)
    suspend fun accessResource(resourceAccessor: suspend () -> T): T

    /**
     * Rate limiter below low water mark means that requests queue has become short enough for the dispatcher to resume
     * dispatching new requests.
     *
     * @return true if low water mark is breached.
     */
    fun lowWaterMarkBreached(): Boolean

    /**
     * Rate limiter above high water mark means that requests queue has become long enough for the producer to pause
     * queuing more messages.
     *
     * @return true if high water mark is breached
     */
    fun highWaterMarkBreached(): Boolean

    /**
     * Reserve a slot for a resource access; the returned context releases it when marked complete.
     */
    fun accessResourceAsync(): ResourceAccessContext
}
