package com.aerospike.connect.outbound.delegate

import com.aerospike.connect.outbound.tcp.pipeline.XdrRecord

/**
 * TCP counterpart of HttpConnectDelegate, called with each received XdrRecord.
 */
interface TcpConnectDelegate {
    /**
     * Invoked when a TCP request is received.
     */
    fun process(xdrRecord: XdrRecord)
}
