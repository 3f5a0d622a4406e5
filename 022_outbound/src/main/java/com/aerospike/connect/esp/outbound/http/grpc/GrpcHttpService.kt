/*
 * Maps each HttpService verb onto a gRPC client by packing the request details into gRPC
 * CallOptions. GET and HEAD carry no body and go through performGet, which calls the client's get.
 * PATCH, PUT, POST and DELETE go through performPost, which calls the client's post with a stream.
 * Both build options holding the caller's headers, the destination's header config, the success
 * codes, the method and a deadline. executeRequest then runs the call inside the rate limiter
 * chosen for the URL, using the client chosen for the same URL.
 */
package com.aerospike.connect.esp.outbound.http.grpc

import com.aerospike.connect.esp.outbound.config.EspOutboundDestinationConfig
import com.aerospike.connect.esp.outbound.config.EspOutboundDestinationHeadersConfig
import com.aerospike.connect.esp.outbound.http.EspOutboundRateLimiterProvider
import com.aerospike.connect.esp.outbound.http.HttpClientProvider
import com.aerospike.connect.esp.outbound.http.HttpService
import com.aerospike.connect.esp.outbound.http.jetty.JettyHttpService
import io.grpc.CallOptions
import io.grpc.Deadline
import org.eclipse.jetty.http.HttpMethod
import java.io.InputStream
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * HTTP service implementations using gRPC.
 *
 * @property clientProvider provides clients to be used for each request, based on the URL
 * @property destinationConfig config for the current destination
 * @property espRateLimiterProvider provides rate limiters for each destination based on the URL
 */
class GrpcHttpService @Inject constructor(
    private val clientProvider: HttpClientProvider<GrpcClient>,
    private val destinationConfig: EspOutboundDestinationConfig,
    private val espRateLimiterProvider: EspOutboundRateLimiterProvider,
) : HttpService {
    /**
     * Keys under which request details travel in CallOptions. Only headersKey has a default, an
     * empty array; reading any other key from options that never set it yields null.
     */
    companion object {
        val headersKey: CallOptions.Key<Array<Pair<String, String>>> = CallOptions.Key.createWithDefault("headers", arrayOf())
        @JvmStatic
        val headersConfig: CallOptions.Key<EspOutboundDestinationHeadersConfig> = CallOptions.Key.create("headersConfig")
        @JvmStatic
        val timeout: CallOptions.Key<Long> = CallOptions.Key.create("timeout")
        @JvmStatic
        val httpMethod: CallOptions.Key<HttpMethod> = CallOptions.Key.create("httpMethod")
        @JvmStatic
        val httpSuccessStatusCodes: CallOptions.Key<Set<Int>> = CallOptions.Key.create("httpSuccessStatusCodes")
    }

    override suspend fun get(
        url: String,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    ) {
        // HEAD shares the body-less path with GET and differs only in the method value placed in
        // the options.
        performGet(HttpMethod.GET, url, headers, successStatusCodes, timeout)
    }

    override suspend fun head(
        url: String,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    ) {
        performGet(HttpMethod.HEAD, url, headers, successStatusCodes, timeout)
    }

    override suspend fun patch(
        url: String,
        inputStream: InputStream,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    ) {
        // performPost takes url last and timeout before successStatusCodes, unlike performGet, so
        // arguments must be passed in its own order.
        performPost(HttpMethod.PATCH, inputStream, headers, timeout, successStatusCodes, url)
    }

    override suspend fun put(
        url: String,
        inputStream: InputStream,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    ) {
        performPost(HttpMethod.PUT, inputStream, headers, timeout, successStatusCodes, url)
    }

    override suspend fun post(
        url: String,
        inputStream: InputStream,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    ) {
        performPost(HttpMethod.POST, inputStream, headers, timeout, successStatusCodes, url)
    }

    override suspend fun delete(
        url: String,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    ) {
        // DELETE has no body, so the shared empty stream lets it reuse the post path while the
        // method option still says DELETE.
        performPost(HttpMethod.DELETE, JettyHttpService.emptyInputStream, headers, timeout, successStatusCodes, url)
    }

    private suspend fun performGet(
        httpMethod: HttpMethod,
        url: String,
        headers: Array<Pair<String, String>>,
        successStatusCodes: Set<Int>,
        timeout: Long
    ) {
        // Unlike performPost, no timeout option is set here; only the deadline bounds the call.
        // The deadline starts when the options are built, before the rate limiter is entered. So
        // with timeout 5000, any time spent waiting for the limiter comes out of those 5 seconds.
        val callOptions = CallOptions.DEFAULT
            .withOption(GrpcHttpService.headersKey, headers)
            .withOption(
                GrpcHttpService.headersConfig,
                destinationConfig.headersConfig
            )
            .withOption(GrpcHttpService.httpSuccessStatusCodes, successStatusCodes)
            .withOption(GrpcHttpService.httpMethod, httpMethod)
            .withDeadline(Deadline.after(timeout, TimeUnit.MILLISECONDS))

        executeRequest(url) { httpClient -> httpClient.get(callOptions) }
    }

    private suspend fun performPost(
        httpMethod: HttpMethod,
        inputStream: InputStream,
        headers: Array<Pair<String, String>>,
        timeout: Long,
        successStatusCodes: Set<Int>,
        url: String
    ) {
        // use closes the caller's stream once executeRequest returns or throws, so the client must
        // finish reading it within the call.
        inputStream.use {
            val callOptions = CallOptions.DEFAULT
                .withOption(GrpcHttpService.headersKey, headers)
                .withOption(
                    GrpcHttpService.headersConfig,
                    destinationConfig.headersConfig
                )
                .withOption(GrpcHttpService.httpSuccessStatusCodes, successStatusCodes)
                .withOption(GrpcHttpService.timeout, timeout)
                .withOption(GrpcHttpService.httpMethod, httpMethod)
                .withDeadline(Deadline.after(timeout, TimeUnit.MILLISECONDS))
            // The same stream is passed both to use and to post, so the body is read here before
            // use closes it.
            executeRequest(url) { httpClient -> httpClient.post(inputStream, callOptions) }
        }
    }

    /**
     * The rate limiter is looked up before the client. The client is fetched inside the limited
     * block, so even the lookup of the client happens only after access is granted.
     */
    private suspend fun executeRequest(url: String, execute: suspend (GrpcClient) -> Unit) {
        val rateLimiter = espRateLimiterProvider.getRateLimiter(url)
        rateLimiter.accessResource {
            execute(clientProvider.get(url))
        }
    }
}
