package com.aerospike.connect.esp.outbound.config

import com.fasterxml.jackson.annotation.JsonProperty
import java.net.URI
import java.net.URISyntaxException

/**
 * @property healthyThreshold Number of consecutive checks that must succeed. Default is `3`;
 *                            it must be between `1` and `64` inclusively.
 * @property intervalSeconds The time between each health check. Default is `5`; it must be
 *                           greater than 0.
 * @property callTimeout The timeout that will be used for each health check call. Default is
 *                       `1000`; it must be greater than 0.
 * @property target A path that will be used for making the request. Only relative path (i.e.,
 *                  `/header/check`) is allowed. Default is `null`.
 */
data class HealthCheckConfig(
    @JsonProperty("healthy-threshold") val healthyThreshold: Int = 3,
    @JsonProperty("interval-seconds") val intervalSeconds: Long = 5,
    @JsonProperty("call-timeout") val callTimeout: Long = 1000,
    val target: String? = null
) {
    /**
     * Throws on the first rule that fails, and the target is checked last.
     */
    fun validate() {
        require(healthyThreshold in 1..64) {
            "health check healthy-threshold $healthyThreshold should be between 1 and 64 inclusive"
        }

        require(intervalSeconds > 0) {
            "health check interval-seconds $intervalSeconds should be greater than 0"
        }

        require(callTimeout > 0) {
            "health check call-timeout $callTimeout should be greater than 0"
        }

        validateTarget()
    }

    private fun validateTarget() {
        // A null target means there is no path to check, so it always passes.
        target?.let {
            val uri = try {
                URI(it)
            } catch (e: URISyntaxException) {
                // A target that does not parse throws a plain Exception rather than
                // IllegalArgumentException.
                throw Exception("health check target '$target' invalid", e)
            }
            require(uri.scheme == null && uri.host == null && uri.port == -1) {
                "health check target '$target' should only have path, not the full URL"
            }
        }
    }
}
