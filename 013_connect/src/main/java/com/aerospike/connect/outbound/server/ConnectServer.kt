package com.aerospike.connect.outbound.server

/**
 * Interface implemented by backend supplying the HTTP server functionality in different ways.
 */
interface ConnectServer {
    /**
     * start server
     */
    fun start()

    /**
     * stop server
     */
    fun stop()
}
