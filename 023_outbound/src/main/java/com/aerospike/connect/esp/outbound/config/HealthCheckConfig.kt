/*
 * Holds health-check settings and rejects bad ones when validate is called. A disabled check skips
 * every rule, so out-of-range values pass unnoticed. Numeric ranges are checked first, then the
 * target, which must be a bare path.
 */
package com.aerospike.connect.esp.outbound.config

import com.fasterxml.jackson.annotation.JsonProperty
import java.net.URI
import java.net.URISyntaxException

data class HealthCheckConfig(
  @JsonProperty("healthy-threshold")
  val healthyThreshold: Int = 3,
  @JsonProperty("interval-seconds")
  val intervalSeconds: Long = 5,
  @JsonProperty("call-timeout")
  val callTimeout: Long = 1000,
  val target: String? = null,
  val enabled: Boolean = true
) {
  fun validate() {
    if (enabled) {
      if (healthyThreshold !in 1..64) {
        throw IllegalArgumentException(
          "health check healthy-threshold $healthyThreshold should be between 1 and 64 inclusive"
        )
      }
      if (intervalSeconds <= 0) {
        throw IllegalArgumentException(
          "health check interval-seconds $intervalSeconds should be greater than 0"
        )
      }
      if (callTimeout <= 0) {
        throw IllegalArgumentException(
          "health check call-timeout $callTimeout should be greater than 0"
        )
      }
      validateTarget()
    }
  }

  private fun validateTarget() {
    target?.let {
      try {
        val uri = URI(it)
        if (uri.scheme != null || uri.host != null || uri.port != -1) {
          throw IllegalArgumentException("health check target '$target' should only have path, not the full URL")
        }
      } catch (e: URISyntaxException) {
        // Only syntax errors reach here, and they are rethrown as a plain Exception. The
        // IllegalArgumentException above is not caught and passes out unchanged.
        throw Exception("health check target '$target' invalid", e)
      }
    }
  }
}
