package com.aerospike.connect.outbound

import com.aerospike.connect.outbound.config.OutboundConfig
import com.aerospike.connect.outbound.converter.StreamingRecordConverter
import com.aerospike.connect.outbound.delegate.HttpConnectDelegate
import com.aerospike.connect.outbound.io.nonBlockingReadRequestBody
import com.aerospike.connect.outbound.io.safeEndExchange
import com.aerospike.connect.outbound.router.TopicOutboundRoute
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.server.RequestMetadata
import com.google.inject.Injector
import com.google.inject.Key
import com.google.inject.TypeLiteral
import io.undertow.server.HttpServerExchange
import io.undertow.util.Methods
import io.undertow.util.StatusCodes
import java.io.ByteArrayInputStream
import java.util.concurrent.Executors
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * An implementation of the [HttpConnectDelegate] interface.  When an HTTP request is received, the
 * important information from the request is parsed into a [RequestMetadata] instance.
 *
 * This metadata, along with an input stream containing the request body, is passed to the
 * [StreamingRecordConverter], which extracts the data into an [OutboundRecord] and its [OutboundRoute].
 *
 * The extracted data is then passed to the [OutboundDispatcher] for processing.
 *
 * Any exceptions that occur during the process are handled by the [OutboundMetrics] handler,
 * which returns a corresponding [XdrAck] value. The resulting HTTP status code provides
 * information about the operation's outcome.
 */
class HttpOutboundBridge<R> @Inject constructor(
        serverConfig: ConnectServerConfig,
        private val outboundDispatcher: OutboundDispatcher<R>,
        val injector: Injector,
        private val outboundConfig: OutboundConfig,
        private val outboundMetrics: OutboundMetrics
) : HttpConnectDelegate, AutoCloseable {
    private val executor = Executors.newFixedThreadPool(serverConfig.workerThreads)
        .asCoroutineDispatcher()
    private val xdrPayloadSize = outboundMetrics.xdrRecordPayloadSizeHistogram

    override fun process(exchange: HttpServerExchange) {
        if (exchange.requestMethod == Methods.GET) {
            // Responds to GET requests with an OK status.
            try {
                exchange.statusCode = StatusCodes.OK
            } finally {
                exchange.endExchange()
            }
            return
        }

        // Work leaves the IO thread for the worker pool. Every path ends the exchange in the outer
        // finally, so each POST gets a response.
        CoroutineScope(executor).launch {
            try {
                try {
                    // Query parameters of the request, passed on in the metadata.
                    val queryParams = exchange.queryParameters as Map<String, Collection<String>>
                    // The body is read before the response timer is taken, so a failed read never
                    // reaches context.stop.
                    val requestBody = exchange.nonBlockingReadRequestBody()
                    xdrPayloadSize.update(requestBody.size)
                    // Outer-most metric covers whole parsing/dispatch step for xdr record
                    val context = outboundMetrics.responseTimer
                    try {
                        try {
                            // The converter is resolved through the injector on each request. An
                            // unknown route type throws here and becomes an error status.
                            val converter = recordConverter
                            val input = ByteArrayInputStream(requestBody)
                            val metadata = RequestMetadata(
                                url = exchange.requestURL,
                                requestPath = exchange.requestPath,
                                port = exchange.destinationAddress.port,
                                queryParams = queryParams
                            )
                            val (event, route) = converter.parse(input, metadata)
                            outboundDispatcher.dispatch(event, route)
                            // OK is set only after dispatch returns. A throwing dispatcher goes
                            // through handleException instead.
                            exchange.setStatusCode(StatusCodes.OK)
                            outboundMetrics.handleSuccess()
                        } catch (e: Exception) {
                            handleException(exchange, e)
                        }
                    } finally {
                        // Runs on success and on failure, so the timer is always stopped once
                        // taken.
                        context.stop()
                    }
                } catch (e: Throwable) {
                    handleException(exchange, e)
                }
            } finally {
                exchange.safeEndExchange()
            }
        }
    }

    private fun handleException(exchange: HttpServerExchange, e: Throwable) {
        val socketWriteAck = outboundMetrics.handleException(e)

        // Determine status code based on the ack status.
        val statusCode = when (socketWriteAck) {
            XdrAck.TEMPORARY_ERROR -> StatusCodes.INTERNAL_SERVER_ERROR
            XdrAck.PERMANENT_ERROR, XdrAck.SUCCESS -> StatusCodes.OK
        }

        exchange.setStatusCode(statusCode)
    }

    override fun close() {
        // Shuts down the fixed pool backing the coroutine dispatcher.
        executor.close()
    }

    @Suppress("UNCHECKED_CAST")
    private val recordConverter: StreamingRecordConverter<R>
        get() {
            val type = outboundConfig.routeType
            // TopicOutboundRoute is the only supported route type.
            return if (type == TopicOutboundRoute::class.java) {
                // The anonymous subclass keeps the generic argument at runtime. The cast to
                // TypeLiteral<Any> only satisfies Key.get's signature.
                val key = Key.get(object : TypeLiteral<StreamingRecordConverter<TopicOutboundRoute>>() {}
                        as TypeLiteral<Any>
                )
                injector.getInstance(key) as StreamingRecordConverter<R>
            } else {
                throw Exception("unknown route type: $type")
            }
        }
}
