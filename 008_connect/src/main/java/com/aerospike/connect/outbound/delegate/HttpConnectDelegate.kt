package com.aerospike.connect.outbound.delegate

import io.undertow.server.HttpServerExchange

/**
 * HTTP entry point; both record requests and health checks arrive here.
 */
interface HttpConnectDelegate {
    /**
     * Invoked when an HTTP request is received (or an HTTP health check).
     * HTTP 200, 500 codes are sent back depending on the result of the operation reported via XdrExchange.sendAck.
     */
    fun process(exchange: HttpServerExchange)
}
