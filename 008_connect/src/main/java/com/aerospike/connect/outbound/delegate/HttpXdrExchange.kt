/*
 * Adapts an Undertow HTTP exchange to XdrExchange: request metadata is built once at construction,
 * the body is read lazily and cached, sendAck sets the status code and close ends the exchange.
 * GET requests count as health checks, and every other method counts as a record.
 */
package com.aerospike.connect.outbound.delegate

import com.aerospike.connect.outbound.XdrAck
import com.aerospike.connect.outbound.io.nonBlockingReadRequestBody
import com.aerospike.connect.outbound.io.safeEndExchange
import com.aerospike.connect.outbound.server.RequestMetadata
import com.aerospike.connect.outbound.server.RequestType
import io.undertow.server.HttpServerExchange
import io.undertow.util.Methods
import java.io.ByteArrayInputStream
import java.io.InputStream

class HttpXdrExchange(val exchange: HttpServerExchange) : XdrExchange {
    override val requestMetadata: RequestMetadata
    private var inputStream: InputStream? = null

    init {
        val requestURL = exchange.requestURL
        val requestPath = exchange.requestPath
        val destinationPort = exchange.destinationAddress.port
        val queryParams = exchange.queryParameters as Map<String, Collection<String>>
        val requestType =
            if (exchange.requestMethod == Methods.GET) RequestType.HEALTH_CHECK else RequestType.RECORD
        requestMetadata = RequestMetadata(
            requestURL,
            requestPath,
            destinationPort,
            queryParams,
            requestType,
            exchange.requestContentLength
        )
    }

    /**
     * The body is read without blocking only on the first call. Later calls return the same
     * ByteArrayInputStream, so every caller shares one buffered copy and its read position.
     */
    override suspend fun getInputStream(): InputStream {
        if (inputStream == null) {
            val requestBody = exchange.nonBlockingReadRequestBody()
            inputStream = ByteArrayInputStream(requestBody)
        }
        return inputStream!!
    }

    override fun sendAck(xdrAck: XdrAck) {
        // Permanent errors map to 200 just like success; any other ack value maps to 500.
        val statusCode = when (xdrAck) {
            XdrAck.SUCCESS -> 200
            XdrAck.PERMANENT_ERROR -> 200
            else -> 500
        }
        exchange.setStatusCode(statusCode)
    }

    override fun close() {
        // Health checks end through endExchange directly, while record requests go through
        // safeEndExchange.
        if (requestMetadata.requestType == RequestType.HEALTH_CHECK) {
            exchange.endExchange()
        } else {
            exchange.safeEndExchange()
        }
    }
}
