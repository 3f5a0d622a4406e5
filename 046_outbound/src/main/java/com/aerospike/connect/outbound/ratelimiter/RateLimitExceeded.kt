package com.aerospike.connect.outbound.ratelimiter

/**
 * This exception is raised by rate limiters when the rate limit is exceeded and a request is denied.
 */
class RateLimitExceeded(message: String) : Exception(message)
