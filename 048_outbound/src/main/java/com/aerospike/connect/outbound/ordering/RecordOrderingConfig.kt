/*
 * Holds record-ordering settings bound from hyphenated JSON keys. The defaults are a 30-second LUT
 * cache TTL, ordering enabled and 9 retries.
 */
package com.aerospike.connect.outbound.ordering

import com.fasterxml.jackson.annotation.JsonProperty

data class RecordOrderingConfig(
    @JsonProperty("lut-cache-ttl-seconds")
    val lutCacheTtlSeconds: Int = 30,
    val enable: Boolean = true,
    @JsonProperty("max-retries")
    val maxRetries: Int = 9
) {
    /**
     * Throws IllegalArgumentException if the TTL or the retry count is zero or below.
     */
    fun validate() {
        require(lutCacheTtlSeconds > 0) {
            "invalid lut-cache-ttl-seconds=$lutCacheTtlSeconds, should be greater than zero"
        }

        require(maxRetries > 0) {
            "invalid max-retries=$maxRetries, should be greater than zero"
        }
    }
}
