/*
 * Names a limiter's service, metric, resource and extra metric labels.
 */
package com.aerospike.connect.outbound.ratelimiter

data class RateLimiterMetadata(
    val serviceId: String,
    val metricName: String,
    val resourceName: String,
    val labels: List<Pair<String, String>>
)
