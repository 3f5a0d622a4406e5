/*
 * Manages the lifecycle of the top-level server. Start brings up the optional manage server and
 * then the XDR TCP server, both taken from the Guice injector, and stop shuts both down. Both
 * calls run under the instance lock and check the isRunning flag, so repeated start or stop calls
 * do nothing.
 */
package com.aerospike.connect.outbound.tcp

import com.aerospike.connect.logging.KLogger
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.manage.server.ManageServer
import com.aerospike.connect.outbound.server.AbstractConnectServer
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.google.inject.Injector

import jakarta.inject.Inject

class TcpConnectServer @Inject constructor(
    private val serverConfig: ConnectServerConfig,
    private val injector: Injector
) : AbstractConnectServer() {
    private var manageServer: ManageServer? = null
    private var xdrServer: XdrTcpConnectServer? = null
    private var isRunning = false

    companion object {
        private val log: KLogger = KotlinLogging.logger { }
    }

    override fun start() {
        synchronized(this) {
            if (!isRunning) {
                startManageServer()
                startXdrConnector()
                isRunning = true
            }
        }
    }

    override fun stop() {
        synchronized(this) {
            if (isRunning) {
                manageServer?.stop()
                xdrServer?.stop()
                isRunning = false
                log.info { "stopped" }
            }
        }
    }

    /**
     * Reads the flag without taking the lock.
     */
    override fun isRunning(): Boolean {
        return isRunning
    }

    private fun startXdrConnector() {
        xdrServer = injector.getInstance(XdrTcpConnectServer::class.java)
        // Exposes the XDR server's delegates through the inherited connectDelegates before the
        // server starts accepting connections.
        connectDelegates = xdrServer!!.connectDelegates
        xdrServer!!.start()
    }

    private fun startManageServer() {
        // When the manage server is disabled, manageServer stays null and stop skips it.
        if (!serverConfig.manageServerEnabled()) {
            return
        }
        this.manageServer = injector.getInstance(ManageServer::class.java)
        manageServer!!.start()
    }
}
