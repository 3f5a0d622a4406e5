/*
 * Hands each incoming request, wrapped as an XDR exchange, to a connect delegate fetched from the
 * provider on every call.
 */
package com.aerospike.connect.outbound.undertow

import com.aerospike.connect.outbound.delegate.ConnectDelegate
import com.aerospike.connect.outbound.delegate.HttpXdrExchange

import io.undertow.server.HttpHandler
import io.undertow.server.HttpServerExchange

import javax.inject.Provider

/**
 * Starts the async handling of the requests.
 *
 * @param connectDelegateProvider to process the requests.
 */
internal class NonBlockingRequestHandler(
        private val connectDelegateProvider: Provider<ConnectDelegate>
) : HttpHandler {

    override fun handleRequest(exchange: HttpServerExchange) {
        // Marking the exchange as dispatched keeps Undertow from ending it when this handler
        // returns, so the delegate can finish the response asynchronously.
        if (!exchange.isDispatched) {
            exchange.dispatch()
        }
        connectDelegateProvider.get().process(HttpXdrExchange(exchange))
    }
}
