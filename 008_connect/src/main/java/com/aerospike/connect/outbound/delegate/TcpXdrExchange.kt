/*
 * Implements XdrExchange for a TCP XdrRecord. Every exchange counts as a record request, and both
 * acks and closing are delegated to the record itself.
 */
package com.aerospike.connect.outbound.delegate

import com.aerospike.connect.outbound.XdrAck
import com.aerospike.connect.outbound.server.RequestMetadata
import com.aerospike.connect.outbound.server.RequestType
import com.aerospike.connect.outbound.tcp.pipeline.XdrRecord
import java.io.InputStream
import java.net.InetSocketAddress

class TcpXdrExchange(private val xdrRecord: XdrRecord) : XdrExchange {
    override val requestMetadata: RequestMetadata

    init {
        val address = xdrRecord.ctx.channel().localAddress() as InetSocketAddress
        val destinationPort = address.port
        val pathParams: Map<String, Collection<String>> = emptyMap()
        val requestType = RequestType.RECORD
        // Over TCP the URL and path are empty and there are no query parameters. Only the
        // channel's local port and the record's content length, widened to Long, carry data.
        requestMetadata = RequestMetadata(
            "",
            "",
            destinationPort,
            pathParams,
            requestType,
            xdrRecord.requestContentLength.toLong()
        )
    }

    override suspend fun getInputStream(): InputStream {
        return xdrRecord.input
    }

    override fun sendAck(xdrAck: XdrAck) {
        xdrRecord.ackWriter.ack(xdrRecord, xdrAck)
    }

    override fun close() {
        xdrRecord.close()
    }
}
