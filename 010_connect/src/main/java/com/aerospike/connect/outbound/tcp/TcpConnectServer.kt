/*
 * Starts and stops the connector's servers as one unit: a management HTTP server, created only
 * when the config enables it, and the XDR TCP server, both obtained from the Guice injector. start
 * and stop are synchronized and guarded by isRunning, so a second call of either does nothing.
 * start brings up the management server before the XDR server. The companion turns a listen
 * address into concrete socket endpoints.
 */
package com.aerospike.connect.outbound.tcp

import com.aerospike.connect.outbound.server.ConnectServer
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.google.inject.Injector
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.Collections
import javax.inject.Inject
import mu.KotlinLogging

class TcpConnectServer @Inject constructor(
    private val serverConfig: ConnectServerConfig,
    private val injector: Injector
) : ConnectServer {

    /**
     * Stays null when management is disabled, hence the safe call in stop.
     */
    private var manageServer: ManageServer? = null
    private var xdrServer: XdrTcpConnectServer? = null
    private var isRunning = false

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
            }
        }
    }

    private fun startXdrConnector() {
        xdrServer = injector.getInstance(XdrTcpConnectServer::class.java)
        xdrServer!!.start()
    }

    private fun startManageServer() {
        if (!(serverConfig.manageServerEnabled())) {
            return
        }

        manageServer = injector.getInstance(ManageServer::class.java)
        manageServer!!.start()
    }

    companion object {
        private val log = KotlinLogging.logger {}

        // A wildcard address expands to the addresses of all interfaces that are up.
        fun getBindingEndpoints(address: String, port: Int): List<InetSocketAddress> {
            val allInterfaces = InetAddress.getAllByName(address).any { it.isAnyLocalAddress }

            return if (allInterfaces) {
                // If no interface is up, binding falls back to localhost on the same port.
                getAllInterfaceAddresses(port).ifEmpty {
                    listOf(InetSocketAddress("localhost", port))
                }
            } else {
                listOf(InetSocketAddress(address, port))
            }
        }

        /**
         * Each address of each up interface becomes one endpoint, so two up interfaces with two
         * addresses each yield four endpoints on the given port.
         */
        fun getAllInterfaceAddresses(port: Int): List<InetSocketAddress> {
            val e = NetworkInterface.getNetworkInterfaces()
            val addrs = Collections.list(e)
                .filter { ni -> ni.also { log.trace { "interface $it up:${it.isUp}" } }.isUp }
                .flatMap { ifc -> Collections.list(ifc.inetAddresses).map { InetSocketAddress(it, port) } }
            return addrs
        }
    }
}
