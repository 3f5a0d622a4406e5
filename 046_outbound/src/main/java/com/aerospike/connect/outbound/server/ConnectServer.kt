/*
 * Lifecycle contract for a server: start, stop, running check, and close.
 */
package com.aerospike.connect.outbound.server

interface ConnectServer : AutoCloseable {
    fun start()

    fun stop()

    fun isRunning(): Boolean
}
