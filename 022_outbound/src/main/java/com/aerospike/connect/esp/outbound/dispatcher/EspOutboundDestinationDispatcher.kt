/*
 * Sends one outbound record to one of a destination's configured URLs over HTTP and counts each
 * outcome in per-destination metrics. The public dispatch picks a start URL from the record digest
 * and walks the URL list in ring order, skipping URLs the health checker reports inactive, and it
 * stops at the first success. If every URL was skipped, it walks the list again without health
 * checks. Headers come from config merged with metadata headers, and the metadata's HTTP verb
 * selects the HttpService call. The input stream is reset before every attempt, so it must support
 * reset.
 */
package com.aerospike.connect.esp.outbound.dispatcher

import com.aerospike.client.command.Buffer
import com.aerospike.connect.esp.outbound.ServerException
import com.aerospike.connect.esp.outbound.config.EspOutboundDestinationConfig
import com.aerospike.connect.esp.outbound.encoding.ContentEncoder
import com.aerospike.connect.esp.outbound.http.HttpService
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.outbound.esp.EspOutboundMetadata
import com.aerospike.connect.outbound.esp.HttpMethod
import com.codahale.metrics.Counter
import com.google.inject.name.Named
import java.io.InputStream
import javax.inject.Inject
import javax.inject.Singleton
import mu.KotlinLogging

/**
 * Dispatches a message to one of the URLs of an EspConnector destination.
 */
@Singleton
class EspOutboundDestinationDispatcher @Inject constructor(
    @Named("com.aerospike.connect.esp.EspOutboundDestinationGuiceModule.destinationId") private val destinationId: String,
    private val destinationConfig: EspOutboundDestinationConfig,

    private val destinationHealthChecker: DestinationHealthChecker,

    private val httpService: HttpService,
    private val encoder: ContentEncoder,
    metricRegistry: AerospikeMetricRegistry,
    val destinationUrlBuilder: DestinationUrlBuilder
) {

    /**
     * Incremented once per public dispatch call that completes, not once per URL attempt; it
     * shares its metric name with errorCounter and differs only by the status tag.
     */
    private val successCounter: Counter = metricRegistry.counter(
        "requests-success-$destinationId",
        metricName = "destination_requests",
        tags = listOf("status" to "success", "destination" to destinationId)
    )

    private val errorCounter: Counter = metricRegistry.counter(
        "requests-error-$destinationId",
        metricName = "destination_requests",
        tags = listOf("status" to "error", "destination" to destinationId)
    )

    /**
     * Dispatch message to the first reachable URL of this destination,
     * retrying without health checks when all URLs are unhealthy.
     */
    suspend fun dispatch(
        inputStream: InputStream,
        digest: ByteArray,
        mediaType: String,
        metadata: EspOutboundMetadata
    ) {
        // The outer try counts failures from either pass, including a ServerException and the
        // exception raised after every attempt failed.
        try {
            try {
                dispatchAny(inputStream, digest, mediaType, true, metadata)
            } catch (all: AllDestinationsUnhealthyException) {
                log.debug { "all destinations are unhealthy - retrying without health check" }
                dispatchAny(inputStream, digest, mediaType, false, metadata)
            }
            successCounter.inc()
        } catch (e: Exception) {
            errorCounter.inc()
            throw e
        }
    }

    private fun getSafeUrl(index: Int): String {
        // The modulo wraps indexes past the end, so with 3 URLs index 4 selects URL 1.
        return destinationConfig.urls[index % destinationConfig.urls.size]
    }

    // Derives the first URL to try from the record digest.
    private fun getStartUrlIndex(digest: ByteArray): Int {
        // Reads the first four digest bytes little-endian and keeps the low 16 bits, giving
        // 0..65535 so the modulo is never negative; e.g. 0x00012345 gives 0x2345 = 9029, and with
        // 3 URLs 9029 % 3 = 2.
        val start = Buffer.littleBytesToInt(digest, 0) and 0xFFFF
        return start % destinationConfig.urls.size
    }

    private suspend fun dispatchAny(
        inputStream: InputStream,
        route: ByteArray,
        mediaType: String,
        checkHealth: Boolean,
        metadata: EspOutboundMetadata
    ) {
        // The same digest always yields the same start index, so one record tries URLs in a fixed
        // order while different records spread across URLs.
        val startUrlIndex = getStartUrlIndex(route)
        var dispatchException: Exception? = null
        var url: String? = null

        for (i in 0 until destinationConfig.urls.size) {
            // The reset runs before the health check and before each attempt, so every attempt
            // reads the body from the marked position.
            inputStream.reset()
            url = getSafeUrl(startUrlIndex + i)

            // The health index wraps the same way getSafeUrl does, so it refers to the URL just
            // chosen.
            if (checkHealth && !destinationHealthChecker.isUrlActive((startUrlIndex + i) % destinationConfig.urls.size)) {
                continue
            }

            try {
                dispatch(url, inputStream, route, mediaType, metadata)
                return
            } catch (e: ServerException) {
                // A ServerException propagates at once and the remaining URLs are not tried.
                throw e
            } catch (e: Exception) {
                log.trace(e, EspOutboundDestinationDispatcherDispatchAnyClosure2(url))

                // Only the first failure is kept as the cause; later failures are only logged at
                // trace level.
                if (dispatchException == null) {
                    dispatchException = e
                }
            }
        }

        // A null here means every URL was skipped by the health check, which lets the caller retry
        // without checks.
        when (val finalDispatchException = dispatchException) {
            null -> throw AllDestinationsUnhealthyException()
            else -> throw Exception("[$destinationId]  - ${finalDispatchException.message}", finalDispatchException)
        }
    }

    class AllDestinationsUnhealthyException : Exception()

    private suspend fun dispatch(
        url: String, inputStream: InputStream, route: ByteArray,
        mediaType: String, metadata: EspOutboundMetadata
    ) {
        val timeout = destinationConfig.callTimeout
        /**
         * Config headers come first and metadata headers are appended as pairs, so a name present
         * in both is sent twice.
         */
        val headers = if (metadata.headers.isPresent) {
            destinationConfig.headersConfig.getHeaders(route, mediaType) + metadata.headers.get()
                .map { x -> Pair(x.key, x.value) }
        } else {
            destinationConfig.headersConfig.getHeaders(route, mediaType)
        }

        val targetUri = destinationUrlBuilder.buildUrl(url, metadata).toString()
        log.debug { "metadata=$metadata resolved against base-url=$url to target-url=$targetUri" }

        val httpSuccessStatusCodes =
            metadata.successStatusCodes.orElseGet { destinationConfig.httpSuccessStatusCodes }
        with(metadata.httpMethod) {
            when (this) {
                HttpMethod.POST -> {
                    // For body-carrying verbs, the encoder returns the body and the headers to
                    // send; GET, DELETE and HEAD send the unencoded headers and no body.
                    val encodedData = encoder.encode(inputStream, headers)
                    httpService.post(
                        targetUri,
                        encodedData.first,
                        timeout,
                        httpSuccessStatusCodes,
                        *encodedData.second
                    )
                }

                HttpMethod.GET -> {
                    httpService.get(targetUri, timeout, httpSuccessStatusCodes, *headers)
                }

                HttpMethod.PUT -> {
                    val encodedData = encoder.encode(inputStream, headers)
                    httpService.put(
                        targetUri,
                        encodedData.first,
                        timeout,
                        httpSuccessStatusCodes,
                        *encodedData.second
                    )
                }

                HttpMethod.PATCH -> {
                    val encodedData = encoder.encode(inputStream, headers)
                    httpService.patch(
                        targetUri,
                        encodedData.first,
                        timeout,
                        httpSuccessStatusCodes,
                        *encodedData.second
                    )
                }

                HttpMethod.DELETE -> {
                    httpService.delete(targetUri, timeout, httpSuccessStatusCodes, *headers)
                }

                HttpMethod.HEAD -> {
                    httpService.head(targetUri, timeout, httpSuccessStatusCodes, *headers)
                }

                else -> {}
            }
        }
    }


    companion object {
        private val log = KotlinLogging.logger {}
    }
}
