/*
 * Accepts HTTP requests from an Undertow server, answering GET with an empty 200 and handing every
 * other request to a coroutine on a fixed worker pool. That coroutine reads the body without
 * blocking, fetches a converter for the configured route type from the injector, and parses the
 * body together with the request URL, path and query parameters into a record and a route for the
 * dispatcher. OutboundMetrics classifies failures, which become status 500 (temporary) or 200
 * (permanent), and every branch of the coroutine ends the exchange. close shuts down the worker
 * pool.
 */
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
import io.undertow.server.HttpServerExchange
import io.undertow.util.Methods
import java.util.concurrent.Executors
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

class HttpOutboundBridge<R> @Inject constructor(
  serverConfig: ConnectServerConfig,
  private val outboundDispatcher: OutboundDispatcher<R>,
  val injector: Injector,
  private val outboundConfig: OutboundConfig,
  private val outboundMetrics: OutboundMetrics
) : HttpConnectDelegate, AutoCloseable {
  /**
   * The pool size comes from serverConfig.workerThreads; close releases these threads.
   */
  private val executor =
    Executors.newFixedThreadPool(serverConfig.workerThreads).asCoroutineDispatcher()

  override fun process(exchange: HttpServerExchange) {
    // GET requests are answered with an empty 200 response.
    if (exchange.requestMethod == Methods.GET) {
      try {
        exchange.statusCode = 200
      } finally {
        exchange.endExchange()
      }
      return
    }
    // launch returns at once, so the exchange stays open until the coroutine's finally calls
    // safeEndExchange.
    CoroutineScope(executor).launch {
      try {
        val queryParams =
          exchange.queryParameters as Map<String, Collection<String>>
        val body = nonBlockingReadRequestBody(exchange)
        val stopwatch = outboundMetrics.responseTimer()
        // The timer starts only after the body is read, so slow uploads and body-read failures are
        // not timed; those failures reach the outer catch instead.
        try {
          val recordConverter = getRecordConverter()
          val (record, route) = recordConverter.parse(
            body.inputStream(),
            exchange.let { RequestMetadata(it.requestURL, it.requestPath, queryParams) }
          )
          outboundDispatcher.dispatch(record, route)
          exchange.statusCode = 200
          outboundMetrics.handleSuccess()
        } catch (e: Exception) {
          handleException(exchange, e)
        } finally {
          stopwatch.stop()
        }
      } catch (e: Throwable) {
        // This also catches Errors, which the inner catch does not.
        handleException(exchange, e)
      } finally {
        exchange.safeEndExchange()
      }
    }
  }

  private fun handleException(exchange: HttpServerExchange, e: Throwable) {
    // Only TEMPORARY_ERROR yields 500; a parse failure, for example, maps to PERMANENT_ERROR and
    // still answers 200.
    exchange.statusCode = when (outboundMetrics.handleException(e)) {
      XdrAck.TEMPORARY_ERROR -> 500
      XdrAck.PERMANENT_ERROR, XdrAck.SUCCESS -> 200
    }
  }

  override fun close() {
    executor.close()
  }

  private fun getRecordConverter(): StreamingRecordConverter<R> {
    val type = outboundConfig.routeType()
    // Only TopicOutboundRoute is supported. For any other type the plain Exception thrown below
    // falls into the else branch of OutboundMetrics.handleException, which returns
    // TEMPORARY_ERROR, so the response is 500.
    if (type == TopicOutboundRoute::class.java) {
      val routeType = HttpOutboundBridgeGetRecordConverterRouteTypeClosure<R>()
      return injector.getInstance(Key.get(routeType)) as StreamingRecordConverter<R>
    }
    throw Exception("unknown route type: $type")
  }
}
