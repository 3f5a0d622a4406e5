/*
 * Gates the wrapped Undertow handler behind the exchange's security context: authenticated
 * requests go on, failed ones end the exchange.
 */
package com.aerospike.connect.outbound.server

import com.aerospike.connect.outbound.io.safeEndExchange
import io.undertow.server.HttpHandler
import io.undertow.server.HttpServerExchange

class ConnectAuthenticationCallHandler(private val next: HttpHandler) : HttpHandler {
    override fun handleRequest(exchange: HttpServerExchange) {
        val context = exchange.securityContext
        if (context.authenticate()) {
            // Forwarding is skipped if authentication already completed the exchange.
            if (!exchange.isComplete) {
                next.handleRequest(exchange)
            }
        } else {
            exchange.safeEndExchange()
        }
    }
}
