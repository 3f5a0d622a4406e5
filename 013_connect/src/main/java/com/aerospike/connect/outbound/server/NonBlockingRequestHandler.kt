package com.aerospike.connect.outbound.server

import com.aerospike.connect.outbound.delegate.HttpConnectDelegate
import io.undertow.server.HttpHandler
import io.undertow.server.HttpServerExchange

/** Dispatches any request to the outbound connector's delegate,
  * moving it off the IO thread first if it is not dispatched yet.*/
internal class NonBlockingRequestHandler(private val connectDelegate: HttpConnectDelegate) : HttpHandler {

    override fun handleRequest(exchange: HttpServerExchange) {
        // Once marked dispatched, the exchange is not ended when this handler returns, so the
        // delegate can finish the response.
        if (!exchange.isDispatched) {
            exchange.dispatch()
        }

        connectDelegate.process(exchange)
    }

}
