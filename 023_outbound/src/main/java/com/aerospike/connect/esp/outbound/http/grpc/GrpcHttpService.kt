/*
 * Sends HTTP requests through a gRPC client by packing each request's method, headers, accepted
 * status codes and timeout into gRPC CallOptions. GET and HEAD go through performGet and
 * client.get with no body. PUT, PATCH, POST and DELETE go through performPost and client.post with
 * a body stream. Both helpers build the options first and then pass the call to executeRequest.
 * executeRequest runs it under the rate limiter for that URL, using the client the provider
 * returns for that URL.
 */
package com.aerospike.connect.esp.outbound.http.grpc

import io.grpc.CallOptions
import io.grpc.Deadline
import com.aerospike.connect.esp.outbound.config.EspOutboundDestinationConfig
import com.aerospike.connect.esp.outbound.http.EspOutboundRateLimiterProvider
import com.aerospike.connect.esp.outbound.http.HttpClientProvider
import com.aerospike.connect.esp.outbound.http.HttpService
import com.aerospike.connect.esp.outbound.http.jetty.JettyHttpService
import com.aerospike.connect.outbound.ratelimiter.RateLimiter
import jakarta.inject.Inject
import java.io.InputStream
import java.util.concurrent.TimeUnit
import org.eclipse.jetty.http.HttpMethod

/**
 * The authority-port setting is read from the injected destination config on every call. The rate
 * limiter and the client are looked up per URL at request time.
 */
class GrpcHttpService @Inject constructor(
    internal val clientProvider: HttpClientProvider<GrpcClient>,
    private val destinationConfig: EspOutboundDestinationConfig,
    private val espRateLimiterProvider: EspOutboundRateLimiterProvider
): HttpService {

    override suspend fun get(
        url: String,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    ) {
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

    override suspend fun put(
        url: String,
        inputStream: InputStream,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    ) {
        performPost(HttpMethod.PUT, inputStream, headers, timeout, successStatusCodes, url)
    }

    override suspend fun patch(
        url: String,
        inputStream: InputStream,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    ) {
        performPost(HttpMethod.PATCH, inputStream, headers, timeout, successStatusCodes, url)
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
        // DELETE has no body but still takes the post path, so the shared empty stream from the
        // Jetty service fills the body argument.
        performPost(HttpMethod.DELETE, JettyHttpService.emptyInputStream, headers, timeout, successStatusCodes, url)
    }

    /**
     * Shared by GET and HEAD; only the method option tells the two apart.
     */
    private suspend fun performGet(
        httpMethod: HttpMethod,
        url: String,
        headers: Array<Pair<String, String>>,
        successStatusCodes: Set<Int>,
        timeout: Long
    ) {
        val callOptions = createCallOptions(headers, successStatusCodes, httpMethod, timeout)
        executeRequest(url) { client ->
            client.get(callOptions)
        }
    }

    /**
     * The stream is handed to the client as is; this class neither reads nor closes it.
     */
    private suspend fun performPost(
        httpMethod: HttpMethod,
        inputStream: InputStream,
        headers: Array<Pair<String, String>>,
        timeout: Long,
        successStatusCodes: Set<Int>,
        url: String
    ) {
        val callOptions = createCallOptions(headers, successStatusCodes, httpMethod, timeout)

        executeRequest(url) { client ->
            client.post(inputStream, callOptions)
        }
    }

    /**
     * Each withOption returns a new CallOptions, so the shared DEFAULT instance is never changed.
     * The Jetty method enum is mapped to Netty's by name, e.g. Jetty PATCH becomes Netty PATCH.
     */
    private fun createCallOptions(
        headers: Array<Pair<String, String>>,
        successStatusCodes: Set<Int>,
        httpMethod: HttpMethod,
        timeout: Long
    ): CallOptions {
        // Deadline.after starts counting when the options are built. With timeout 5000, the
        // deadline falls 5 s later, including any time then spent waiting on the rate limiter.
        // withoutWaitForReady makes the call fail at once if the channel is not ready, instead of
        // queueing.
        return CallOptions.DEFAULT.withOption(headersKey, headers)
            .withOption(
                AUTHORITY_HEADER_OMIT_DEFAULT_PORT_KEY,
                destinationConfig.headersConfig.authorityHeaderOmitDefaultPort
            )
            .withOption(HTTP_SUCCESS_STATUS_CODES_KEY, successStatusCodes)
            .withOption(
                HTTP_METHOD_KEY,
                io.netty.handler.codec.http.HttpMethod.valueOf(
                    httpMethod.name
                )
            )
            .withOption(TIMEOUT_KEY, timeout)
            .withDeadline(Deadline.after(timeout, TimeUnit.MILLISECONDS))
            .withoutWaitForReady()
    }

    private suspend fun executeRequest(url: String, execute: suspend (GrpcClient) -> Unit) {
        val rateLimiter: RateLimiter<Unit> =
            espRateLimiterProvider.getRateLimiter(url)

        // The client is fetched inside the limiter block, so both the lookup and the request
        // happen only after the limiter admits this call.
        rateLimiter.accessResource {
            execute(clientProvider.get(url))
        }
    }

    companion object {
        /**
         * Defaults to an empty array, so a reader of the option gets no headers rather than null
         * when none were set.
         */
        val headersKey: CallOptions.Key<Array<Pair<String, String>>> =
            CallOptions.Key.createWithDefault("headers", arrayOf<Pair<String, String>>())

        // The relocated gRPC this was built on read these in its Netty client stream; the served gRPC has
        // no such keys, so they are declared here and the call's deadline carries its timeout.
        val AUTHORITY_HEADER_OMIT_DEFAULT_PORT_KEY: CallOptions.Key<Boolean> =
            CallOptions.Key.createWithDefault("authority-header-omit-default-port", false)
        /**
         * Readers see 200 as the only success code when the option is absent; createCallOptions
         * always overrides it.
         */
        val HTTP_SUCCESS_STATUS_CODES_KEY: CallOptions.Key<Set<Int>> =
            CallOptions.Key.createWithDefault("http-success-status-codes", setOf(200))
        /**
         * Readers get POST when the option is absent; createCallOptions always sets it.
         */
        val HTTP_METHOD_KEY: CallOptions.Key<io.netty.handler.codec.http.HttpMethod> =
            CallOptions.Key.createWithDefault("http-method", io.netty.handler.codec.http.HttpMethod.POST)
        /**
         * Created without a default, so reading it from options that never set it yields null.
         */
        val TIMEOUT_KEY: CallOptions.Key<Long> = CallOptions.Key.create("timeout")
    }
}
