/*
 * Sends HTTP requests through Jetty's client, turning its callback into a suspending call that
 * returns on an accepted status and throws ServerException otherwise. GET and HEAD go through
 * performGet and carry no body, while PATCH, PUT, POST and DELETE go through performPost with a
 * streamed body. Both builders look up a client by URL, apply a millisecond timeout and the
 * headers, then hand off to sendRequest. sendRequest runs the whole exchange inside the URL's rate
 * limiter.
 */
package com.aerospike.connect.esp.outbound.http.jetty

import com.aerospike.connect.esp.outbound.ServerException
import com.aerospike.connect.esp.outbound.http.EspOutboundRateLimiterProvider
import com.aerospike.connect.esp.outbound.http.HttpClientProvider
import com.aerospike.connect.esp.outbound.http.HttpService
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.CompletableDeferred
import org.eclipse.jetty.client.HttpClient
import org.eclipse.jetty.client.HttpRequest
import org.eclipse.jetty.client.api.Request
import org.eclipse.jetty.client.api.Result
import org.eclipse.jetty.client.util.InputStreamContentProvider
import org.eclipse.jetty.http.HttpMethod

class JettyHttpService @Inject constructor(
    private val clientProvider: HttpClientProvider<HttpClient>,
    private val espRateLimiterProvider: EspOutboundRateLimiterProvider
) : HttpService {
    override suspend fun get(
        url: String,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    ) {
        performGet(HttpMethod.GET, url, timeout, successStatusCodes, headers)
    }

    override suspend fun head(
        url: String,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    ) {
        performGet(HttpMethod.HEAD, url, timeout, successStatusCodes, headers)
    }

    override suspend fun patch(
        url: String,
        inputStream: InputStream,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    ) {
        performPost(HttpMethod.PATCH, url, inputStream, timeout, successStatusCodes, headers)
    }

    override suspend fun put(
        url: String,
        inputStream: InputStream,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    ) {
        performPost(HttpMethod.PUT, url, inputStream, timeout, successStatusCodes, headers)
    }

    override suspend fun post(
        url: String,
        inputStream: InputStream,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    ) {
        performPost(HttpMethod.POST, url, inputStream, timeout, successStatusCodes, headers)
    }

    override suspend fun delete(
        url: String,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    ) {
        // DELETE reuses the body path with the shared empty stream, so it sends an empty body;
        // closing a ByteArrayInputStream has no effect, so the shared instance stays usable.
        performPost(HttpMethod.DELETE, url, emptyInputStream, timeout, successStatusCodes, headers)
    }

    private suspend fun performGet(
        httpMethod: HttpMethod,
        url: String,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    ) {
        // The provider picks the client by URL, so different targets may use differently
        // configured clients.
        val client = clientProvider.get(url)
        val request = client.newRequest(url).method(httpMethod)
        request.timeout(timeout, TimeUnit.MILLISECONDS)
        headers.forEach { h ->
            request.header(h.first, h.second)
        }
        sendRequest(url, request, successStatusCodes)
    }

    private suspend fun performPost(
        httpMethod: HttpMethod,
        url: String,
        inputStream: InputStream,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    ) {
        val client = clientProvider.get(url)
        // use closes the stream only after sendRequest returns or throws, which is after the
        // response completes because sendRequest awaits it; the content provider still needs the
        // stream open while sending.
        inputStream.use {
            // The request starts as a POST, and method() below overrides the verb, so PATCH, PUT
            // and DELETE keep the same body setup.
            val request = client.POST(url) as HttpRequest
            request.timeout(timeout, TimeUnit.MILLISECONDS)
            request.content(InputStreamContentProvider(inputStream))
            request.method(httpMethod)
            headers.forEach { h ->
                request.header(h.first, h.second)
            }
            sendRequest(url, request, successStatusCodes)
        }
    }

    /**
     * Send a request through the rate limiter for the url.
     * Returns on success and throws a [ServerException] otherwise.
     */
    private suspend fun sendRequest(url: String, request: Request, successStatusCodes: Set<Int>) {
        // The send and the await both run inside accessResource, so the rate limiter's access
        // spans the whole exchange, not just the dispatch.
        espRateLimiterProvider.getRateLimiter(url).accessResource {
            // The deferred connects Jetty's completion callback to this coroutine, which suspends
            // on await below.
            val resultDeferred = CompletableDeferred<Unit>()
            request.send { result: Result ->
                val response = result.response
                // Return on success, fail with the response status code otherwise.
                if (!result.isFailed && successStatusCodes.contains(response.status)) {
                    resultDeferred.complete(Unit)
                } else {
                    // A transport failure reports the exception message, and a rejected status
                    // reports the response reason phrase; a null message becomes an empty string.
                    val failureReason =
                        if (result.isFailed) {
                            result.failure.message
                        } else {
                            result.response.reason
                        }
                    // Pass the status code to the caller through the exception.
                    resultDeferred.completeExceptionally(
                        ServerException(response.status, failureReason ?: "")
                    )
                }
            }

            // Suspends until the callback fires and rethrows the ServerException if the deferred
            // was completed exceptionally.
            resultDeferred.await()
        }
    }

    companion object {
        val emptyInputStream = ByteArrayInputStream(byteArrayOf())
    }
}
