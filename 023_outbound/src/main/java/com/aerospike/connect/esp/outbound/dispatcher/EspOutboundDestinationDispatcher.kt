package com.aerospike.connect.esp.outbound.dispatcher

import com.aerospike.client.command.Buffer
import com.aerospike.connect.data.Key
import com.aerospike.connect.esp.outbound.ServerException
import com.aerospike.connect.esp.outbound.config.EspOutboundDestinationConfig
import com.aerospike.connect.esp.outbound.encoding.ContentEncoder
import com.aerospike.connect.esp.outbound.http.HttpService
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.outbound.XdrException
import com.aerospike.connect.outbound.esp.EspOutboundMetadata
import com.aerospike.connect.outbound.esp.HttpMethod
import com.codahale.metrics.Counter
import com.google.inject.name.Named
import jakarta.inject.Inject
import jakarta.inject.Singleton
import java.io.InputStream
import kotlin.math.abs

@Singleton
class EspOutboundDestinationDispatcher @Inject constructor(
  @Named("com.aerospike.connect.esp.EspOutboundDestinationGuiceModule.destinationId")
  private val destinationId: String,
  private val destinationConfig: EspOutboundDestinationConfig,
  private val destinationHealthChecker: DestinationHealthChecker,
  private val httpService: HttpService,
  private val encoder: ContentEncoder,
  private val destinationUrlBuilder: DestinationUrlBuilder,
  metricRegistry: AerospikeMetricRegistry
) {

  companion object {
    private val log = KotlinLogging.logger {}
  }

  private var startIndexCounter = 0

  private val successCounter: Counter = metricRegistry.counter(
    name = "requests-success-$destinationId",
    prometheusMetricName = "destination_requests",
    prometheusLabels = listOf("status" to "success", "destination" to destinationId)
  )
  private val errorCounter: Counter = metricRegistry.counter(
    name = "requests-error-$destinationId",
    prometheusMetricName = "destination_requests",
    prometheusLabels = listOf("status" to "error", "destination" to destinationId)
  )

  /**
   * Try all destinations using load balancing, return on first successful response received.
   *
   * If all destinations are unhealthy, all destinations are tried again without taking the
   * [DestinationHealthChecker] into account.
   * If no destination succeeds, the error is counted and the exception is rethrown.
   * The input stream is closed afterwards.
   */
  suspend fun dispatch(
    inputStream: InputStream,
    key: Key?,
    mediaType: String,
    metadata: EspOutboundMetadata
  ) {
    // The stream is closed after both passes, whether dispatch succeeded or threw.
    inputStream.use {
      try {
        try {
          dispatchAny(
            inputStream,
            key,
            mediaType,
            checkHealth = true,
            metadata = metadata
          )
        } catch (e: AllDestinationsUnhealthyException) {
          log.debug { "all destinations are unhealthy - retrying without health check" }
          // This pass skips no URL, so if URLs are configured it ends in a response or in the
          // first failure.
          dispatchAny(
            inputStream,
            key,
            mediaType,
            checkHealth = false,
            metadata = metadata
          )
        }
        // Counted once per event, not per URL attempt, and only after one of the two passes
        // returned.
        successCounter.inc()
      } catch (e: Exception) {
        // Any failure from either pass is counted once, then rethrown to the caller.
        errorCounter.inc()
        throw e
      }
    }
  }

  /**
   * Get URL at position [destinationIndex] from configured URLS.
   */
  private fun getSafeUrl(destinationIndex: Int) =
    destinationConfig.urls[destinationIndex % destinationConfig.urls.size]

  /**
   * Return a start index between 0 and the number of configured URLs, for load balancing.
   */
  private fun getStartUrlIndex(digest: ByteArray): Int {
    // With no digest, successive calls advance the counter so the start URL rotates between calls.
    val number = if (digest.isEmpty()) {
      startIndexCounter += 1
      abs(startIndexCounter)
    } else {
      // Use the first two bytes of the key digest.
      Buffer.littleBytesToInt(digest, 0) and 0xffff
    }
    return number % destinationConfig.urls.size
  }

  class AllDestinationsUnhealthyException : Exception()

  /**
   * Calls each URL at most once, return on first successful dispatch, or throw an exception wrapping the one from
   * the first failed dispatch.
   * If [checkHealth] is true, skip destinations marked as unhealthy.
   *
   * Throw [AllDestinationsUnhealthyException] if all destinations are unhealthy, as this means destinations are being
   * skipped due to health checks, and should be retried regardless of health.
   */
  private suspend fun dispatchAny(
    inputStream: InputStream,
    key: Key?,
    mediaType: String,
    checkHealth: Boolean,
    metadata: EspOutboundMetadata,
  ) {
    var lastException: Exception? = null
    /**
     * A null key gives an empty digest, which selects the rotating start index.
     */
    val digest = key?.digest ?: byteArrayOf()
    val startUrlIndex = getStartUrlIndex(digest)

    for (i in destinationConfig.urls.indices) {
      // A failed attempt may have consumed part of the body, so each URL starts reading from the
      // beginning.
      inputStream.reset()
      val url = getSafeUrl(startUrlIndex + i)
      // health check
      if (checkHealth && !destinationHealthChecker.isUrlActive((startUrlIndex + i) % destinationConfig.urls.size)) {
        continue
      }

      // dispatch
      try {
        dispatch(url, inputStream, key, mediaType, metadata)
        return
      } catch (e: ServerException) {
        throw e
      } catch (e: XdrException) {
        throw e
      } catch (e: Exception) {
        log.trace(e) { "error dispatching to $url" }
        // Only the first failure is kept as the cause.
        if (lastException == null) {
          lastException = e
        }
      }
    }
    /**
     * No recorded exception means every URL was skipped by the health check.
     */
    lastException?.let { throw Exception("[$destinationId]  - ${it.message}", it) } ?: throw AllDestinationsUnhealthyException()
  }

  private suspend fun dispatch(
    url: String,
    inputStream: InputStream,
    key: Key?,
    mediaType: String,
    metadata: EspOutboundMetadata
  ) {
    val timeout = destinationConfig.callTimeout
    // Metadata headers are added after the configured ones.
    val headers = if (metadata.headers.isPresent) {
      destinationConfig.headersConfig.getHeaders(key, mediaType) +
        metadata.headers.get().entries.map { it.toPair() }
    } else {
      destinationConfig.headersConfig.getHeaders(key, mediaType)
    }

    val resolvedUrl = destinationUrlBuilder.buildUrl(url, metadata).toString()
    log.debug { "metadata=$metadata resolved against base-url=$url to target-url=${resolvedUrl}" }

    // Codes from the event metadata take precedence over the configured codes.
    val httpSuccessStatusCodes =
      metadata.successStatusCodes.orElseGet { destinationConfig.httpSuccessStatusCodes }

    when (metadata.httpMethod) {
      HttpMethod.DELETE -> httpService.delete(resolvedUrl, timeout, httpSuccessStatusCodes, headers)
      HttpMethod.GET -> httpService.get(resolvedUrl, timeout, httpSuccessStatusCodes, headers)
      HttpMethod.HEAD -> httpService.head(resolvedUrl, timeout, httpSuccessStatusCodes, headers)
      HttpMethod.PATCH -> {
        // The encoder returns the body together with the headers to send with it.
        val encoded = encoder.encode(inputStream, headers)
        httpService.patch(resolvedUrl, encoded.first, timeout, httpSuccessStatusCodes, encoded.second)
      }
      HttpMethod.POST -> {
        val encoded = encoder.encode(inputStream, headers)
        httpService.post(resolvedUrl, encoded.first, timeout, httpSuccessStatusCodes, encoded.second)
      }
      HttpMethod.PUT -> {
        val encoded = encoder.encode(inputStream, headers)
        httpService.put(resolvedUrl, encoded.first, timeout, httpSuccessStatusCodes, encoded.second)
      }
    }
  }
}
