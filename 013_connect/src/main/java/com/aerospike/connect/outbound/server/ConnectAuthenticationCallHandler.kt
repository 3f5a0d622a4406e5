package com.aerospike.connect.outbound.server

import com.aerospike.connect.outbound.io.safeEndExchange

import io.undertow.security.api.SecurityContext
import io.undertow.server.HttpHandler
import io.undertow.server.HttpServerExchange

/**
 * Authentication steals the request being processed if there is a problem and sends a response.
 */
class ConnectAuthenticationCallHandler(private val next: HttpHandler) : HttpHandler {
    @Throws(Exception::class)
    override fun handleRequest(exchange: HttpServerExchange) {
        val context: SecurityContext = exchange.getSecurityContext()

        if (context.authenticate()) {
            // Authentication may already have sent a response and completed the exchange, so next
            // runs only while it is open.
            if (!exchange.isComplete) {
                next.handleRequest(exchange)
            }
        } else {
            // Failed authentication ends the exchange here.
            exchange.safeEndExchange()
        }
    }
}
