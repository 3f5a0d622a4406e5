/*
 * Bridges Undertow HTTP requests into the outbound dispatch path. A GET is answered with 200 on
 * the calling thread. Any other request is handled in a coroutine on the bridge's own fixed pool,
 * sized by the worker thread setting. There the body is read, parsed by a Guice-resolved converter
 * into a record and route, and handed to OutboundDispatcher. Failures are classified by
 * outboundMetrics.handleException and mapped to a status code, and every path ends the exchange.
 */
package com.aerospike.connect.outbound

import com.aerospike.connect.outbound.config.OutboundConfig
import com.aerospike.connect.outbound.converter.StreamingRecordConverter
import com.aerospike.connect.outbound.delegate.HttpConnectDelegate
import com.aerospike.connect.outbound.io.nonBlockingReadRequestBody
import com.aerospike.connect.outbound.io.safeEndExchange
import com.aerospike.connect.outbound.parser.OutboundRecord
import com.aerospike.connect.outbound.router.TopicOutboundRoute
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.server.RequestMetadata
import com.google.inject.Injector
import com.google.inject.Key
import io.undertow.server.HttpServerExchange
import io.undertow.util.Methods
import java.io.ByteArrayInputStream
import java.util.concurrent.Executors
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * HTTP [HttpConnectDelegate] that processes inbound requests asynchronously.
 *
 * GET requests are answered directly with status 200. For other requests the body is
 * read without blocking, converted via [StreamingRecordConverter], the resulting
 * [OutboundRecord] is dispatched via [OutboundDispatcher], and an HTTP status code is
 * set based on the resulting [XdrAck].
 */
class HttpOutboundBridge<R> @Inject constructor(
    serverConfig: ConnectServerConfig,
    private val outboundDispatcher: OutboundDispatcher<R>,
    val injector: Injector,
    private val outboundConfig: OutboundConfig,
    private val outboundMetrics: OutboundMetrics,
) : HttpConnectDelegate, AutoCloseable {
    /**
     * Each bridge owns this pool; it keeps its threads until close is called.
     */
    private val executor: ExecutorCoroutineDispatcher =
        Executors.newFixedThreadPool(serverConfig.workerThreads).asCoroutineDispatcher()

    override fun process(exchange: HttpServerExchange) {
        if (exchange.requestMethod == Methods.GET) {
            try {
                exchange.statusCode = 200
            } finally {
                exchange.endExchange()
            }
            return
        }
        // process returns before the request is handled. The exchange is finished only in the
        // coroutine's finally block.
        CoroutineScope(executor).launch {
            try {
                val queryParams = exchange.queryParameters as Map<String, Collection<String>>
                val body: ByteArray = nonBlockingReadRequestBody(exchange)
                // The timer starts after the body is read, so it measures parsing and dispatch
                // only.
                val context = outboundMetrics.responseTimer()

                try {
                    val converter = getRecordConverter()
                    val (recordOut, route) = converter.parse(
                        ByteArrayInputStream(body),
                        metadata = RequestMetadata(
                            exchange.requestURL,
                            exchange.requestPath,
                            queryParams
                        )
                    )

                    outboundDispatcher.dispatch(recordOut, route)
                    exchange.statusCode = 200
                    outboundMetrics.handleSuccess()
                } catch (e: Exception) {
                    // Catching here lets the finally block stop the timer on failure as well as
                    // success.
                    handleException(exchange, e)
                } finally {
                    context.stop()
                }
            } catch (e: Throwable) {
                // This covers failures while reading the body or starting the timer. It also
                // covers Throwables that are not Exceptions, which the inner catch lets through.
                handleException(exchange, e)
            } finally {
                // This runs on every path, so the exchange always ends once the coroutine
                // finishes.
                safeEndExchange(exchange)
            }

        }
    }

    private fun handleException(
        exchange: HttpServerExchange,
        e: Throwable
    ) {
        // Only TEMPORARY_ERROR gives 500. A permanent error answers 200, the same as success.
        exchange.statusCode = when (outboundMetrics.handleException(e)) {
            XdrAck.TEMPORARY_ERROR -> 500
            XdrAck.PERMANENT_ERROR, XdrAck.SUCCESS -> 200
        }
    }

    /** Shuts down the coroutine dispatcher. */
    override fun close() {
        executor.close()
    }

    /**
     * Returns the [StreamingRecordConverter] for the configured route, resolved from Guice.
     * Throws for an unknown route type.
     */
    private fun getRecordConverter(): StreamingRecordConverter<R> {
        val routeType = outboundConfig.routeType()
        return if (routeType == TopicOutboundRoute::class.java) {
            // TopicOutboundRoute is the only supported route type. The converter is fetched from
            // the injector on every request, so its lifetime follows the Guice binding.
            injector.getInstance(Key.get(HttpOutboundBridgeGetRecordConverterRouteTypeClosure())) as StreamingRecordConverter<R>
        } else {
            // This exception reaches process's inner catch and becomes a status code through
            // handleException.
            throw Exception("unknown route type: $routeType")
        }
    }
}
