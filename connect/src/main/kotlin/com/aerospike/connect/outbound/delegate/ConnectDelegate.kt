package com.aerospike.connect.outbound.delegate

/**
 * Takes the XDR exchanges a connect server receives and processes them.
 */
interface ConnectDelegate {
    /**
     * Each received exchange is handed here; how it is processed is left to the implementation.
     */
    fun process(xdrExchange: XdrExchange)
}
