/*
 * Takes each Undertow request, marks it dispatched, and passes it to the connect delegate wrapped
 * as an HttpXdrExchange.
 */
package com.aerospike.connect.outbound.server

import com.aerospike.connect.outbound.delegate.ConnectDelegate
import com.aerospike.connect.outbound.delegate.HttpXdrExchange
import io.undertow.server.HttpHandler
import io.undertow.server.HttpServerExchange

@Suppress("KDocMissingDocumentation")
internal class NonBlockingRequestHandler(private val connectDelegate: ConnectDelegate) : HttpHandler {
    override fun handleRequest(exchange: HttpServerExchange) {
        // Calling dispatch() without a task stops Undertow from ending the exchange when this
        // method returns, so the delegate can finish it later.
        if (!exchange.isDispatched) {
            exchange.dispatch()
        }
        connectDelegate.process(HttpXdrExchange(exchange))
    }
}
