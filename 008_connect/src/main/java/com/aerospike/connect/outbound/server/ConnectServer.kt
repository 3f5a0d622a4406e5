package com.aerospike.connect.outbound.server

/**
 * Lifecycle contract for a connector server: start, stop and running-state query.
 */
interface ConnectServer {

    /**
     * Start the server
     */
    fun start()

    /**
     * Stop the server
     */
    fun stop()

    /**
     * Check if the server is running
     */
    fun isRunning(): Boolean
}
