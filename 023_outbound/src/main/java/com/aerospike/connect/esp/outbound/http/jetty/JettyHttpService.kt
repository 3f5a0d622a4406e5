/*
 * Sends HTTP requests through Jetty clients and turns failed or unexpected responses into
 * exceptions for coroutine callers. GET and HEAD go through performGet, which builds a request
 * with no body. PATCH, PUT, POST and DELETE go through performPost, which attaches a streamed
 * body, and DELETE passes the shared empty stream. Both paths add the millisecond timeout and the
 * caller's headers, then hand off to sendRequest. sendRequest runs the exchange inside the URL's
 * rate limiter and suspends until Jetty's completion callback settles a CompletableDeferred.
 */
package com.aerospike.connect.esp.outbound.http.jetty

import com.aerospike.connect.esp.outbound.ServerException
import com.aerospike.connect.esp.outbound.http.EspOutboundRateLimiterProvider
import com.aerospike.connect.esp.outbound.http.HttpClientProvider
import com.aerospike.connect.esp.outbound.http.HttpService
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.outbound.OutboundMetrics
import com.aerospike.connect.outbound.XdrException
import jakarta.inject.Inject
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import org.eclipse.jetty.client.HttpClient
import org.eclipse.jetty.client.InputStreamRequestContent
import org.eclipse.jetty.client.Request
import org.eclipse.jetty.client.transport.HttpRequest
import org.eclipse.jetty.http.HttpMethod
import org.eclipse.jetty.io.ByteBufferPool

class JettyHttpService @Inject constructor(
    private val clientProvider: HttpClientProvider<HttpClient>,
    private val espRateLimiterProvider: EspOutboundRateLimiterProvider,
    internal val outboundMetrics: OutboundMetrics,
) : HttpService {

    override suspend fun get(
        url: String,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>,
    ) {
        performGet(HttpMethod.GET, url, timeout, successStatusCodes, headers)
    }

    override suspend fun head(
        url: String,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>,
    ) {
        performGet(HttpMethod.HEAD, url, timeout, successStatusCodes, headers)
    }

    override suspend fun patch(
        url: String,
        inputStream: InputStream,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>,
    ) {
        performPost(HttpMethod.PATCH, url, inputStream, timeout, successStatusCodes, headers)
    }

    override suspend fun put(
        url: String,
        inputStream: InputStream,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>,
    ) {
        performPost(HttpMethod.PUT, url, inputStream, timeout, successStatusCodes, headers)
    }

    override suspend fun post(
        url: String,
        inputStream: InputStream,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>,
    ) {
        performPost(HttpMethod.POST, url, inputStream, timeout, successStatusCodes, headers)
    }

    override suspend fun delete(
        url: String,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>,
    ) {
        performPost(
            HttpMethod.DELETE,
            url,
            emptyInputStream, // we use post to send data to servers, delete doesn't have any data
            timeout,
            successStatusCodes,
            headers,
        )
    }

    private suspend fun performGet(
        httpMethod: HttpMethod,
        url: String,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>,
    ) {
        // The client comes from the provider keyed by URL, so different targets may use different
        // Jetty clients.
        val client = clientProvider.get(url)
        val request = client
            .newRequest(url)
            .method(httpMethod)

        request.timeout(timeout, TimeUnit.MILLISECONDS)
        // Headers are added with add rather than put, so a name that repeats in the array is sent
        // as several header lines.
        for (header in headers) {
            request.headers {
                it.add(header.first, header.second)
            }
        }

        sendRequest(url, request, successStatusCodes)
    }

    private suspend fun performPost(
        httpMethod: HttpMethod,
        url: String,
        inputStream: InputStream,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>,
    ) {
        val client = clientProvider.get(url)
        // client.POST only starts the builder; the method call at the end replaces POST with
        // httpMethod, so one builder serves PATCH, PUT, POST and DELETE.
        val request = (client.POST(url) as HttpRequest)
            .timeout(timeout, TimeUnit.MILLISECONDS)
            .body(
                InputStreamRequestContent(
                    "application/octet-stream",
                    inputStream,
                    ByteBufferPool.Sized(null, false, 4096)
                )
            )
            .method(httpMethod)

        for (header in headers) {
            request.headers {
                it.add(header.first, header.second)
            }
        }

        sendRequest(url, request, successStatusCodes)
    }

    private suspend fun sendRequest(
        url: String,
        request: Request,
        successStatusCodes: Set<Int>,
    ) {
        // The send and the await both run inside the accessResource block for this URL's limiter.
        val rateLimiter = espRateLimiterProvider.getRateLimiter(url)
        rateLimiter.accessResource {
            val deferred = CompletableDeferred<Unit>()
            // Jetty calls this listener once the whole exchange has ended, on its own thread;
            // completing the deferred is what lets the suspended caller resume.
            request.send { result ->
                val response = result.response
                // Either a transport failure or a status missing from successStatusCodes is an
                // error; for example, a 503 checked against {200, 204} takes this branch.
                if (result.isFailed || response.status !in successStatusCodes) {
                    // When the response carries as-xdr-rc, its value becomes the XdrException
                    // code, so "5" yields code 5. When the header is absent, a ServerException is
                    // built from the status and either the failure message or the response reason,
                    // with an empty string if that is null.
                    val exception = response.headers["as-xdr-rc"]
                        ?.toUByte()
                        .let { code ->
                            if (code != null) {
                                XdrException(code)
                            } else {
                                ServerException(
                                    response.status,
                                    if (result.isFailed) {
                                        result.failure.message
                                    } else {
                                        result.response.reason
                                    } ?: ""
                                )
                            }
                        }
                    // The exception set here is rethrown by deferred.await in the suspended
                    // coroutine.
                    deferred.completeExceptionally(exception)
                } else {
                    deferred.complete(Unit)
                }
            }

            // The dispatch-await timer is taken only when debug logging is on, so this wait is
            // measured only at debug level.
            val oaTimer =
                if (log.isDebugEnabled()) outboundMetrics.dispatchAwaitTimer else null

            // wait until the deferred is completed
            deferred.await()

            oaTimer?.stop()
        }
    }

    companion object {
        private val log = KotlinLogging.logger { }
        /**
         * A zero-length stream has no bytes to consume, so every read of it returns end of stream
         * no matter how often it has been used.
         */
        val emptyInputStream = ByteArrayInputStream(ByteArray(0))
    }
}
