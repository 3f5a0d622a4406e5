/*
 * Marks each exchange as dispatched, unless it already is, so Undertow does not end it when
 * handleRequest returns and the delegate can complete it.
 */
package com.aerospike.connect.outbound.server

import com.aerospike.connect.outbound.delegate.HttpConnectDelegate
import io.undertow.server.HttpHandler
import io.undertow.server.HttpServerExchange

internal class NonBlockingRequestHandler(private val connectDelegate: HttpConnectDelegate) : HttpHandler {
    override fun handleRequest(exchange: HttpServerExchange) {
        if (!exchange.isDispatched) {
            exchange.dispatch()
        }
        connectDelegate.process(exchange)
    }
}
