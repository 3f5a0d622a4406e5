/*
 * Creates a rate limiter for a resource described by the given metadata.
 */
package com.aerospike.connect.outbound.ratelimiter

interface RateLimiterFactory {
    fun <T> getRateLimiter(rateLimiterMetadata: RateLimiterMetadata): RateLimiter<T>
}
