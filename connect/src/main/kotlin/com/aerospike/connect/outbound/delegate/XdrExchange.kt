package com.aerospike.connect.outbound.delegate

import com.aerospike.connect.outbound.XdrAck
import com.aerospike.connect.outbound.server.RequestMetadata
import java.io.Closeable
import java.io.InputStream

/**
 * One request from the XDR source (a record or a health check) and the channel its ack goes back on.
 */
interface XdrExchange : Closeable {
    val requestMetadata: RequestMetadata

    suspend fun getInputStream(): InputStream

    fun sendAck(xdrAck: XdrAck)
}
