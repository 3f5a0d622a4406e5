/*
 * Runs a TCP connect server made of an optional management server and an XDR TCP server, both
 * created through the Guice injector. Start and stop lock the instance and check a running flag,
 * so repeated calls do nothing. Start brings up the management server first, then the XDR server.
 * The companion builds socket endpoints by pairing every resolved address with every port.
 */
package com.aerospike.connect.outbound.tcp

import com.aerospike.connect.outbound.server.ConnectServer
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.google.inject.Injector
import mu.KotlinLogging
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.Collections
import javax.inject.Inject

class TcpConnectServer @Inject constructor(private val serverConfig: ConnectServerConfig,
                                           private val injector: Injector) : ConnectServer {

    /**
     * Stays null when the config disables the management server, which is why stop uses a safe
     * call.
     */
    private var manageServer: ManageServer? = null
    private var xdrServer: XdrTcpConnectServer? = null
    private var isRunning = false

    companion object {
        private val log = KotlinLogging.logger {}

        /**
         * Add endpoints which sockets will bind to from the supplied lists of listening addresses and listening ports.
         * If [InetAddress.isAnyLocalAddress] is true then all interface addresses will be used, found by querying
         * [NetworkInterface].
         */
        fun getBindingEndpoints(addresses: List<String>, ports: List<Int>): List<InetSocketAddress> =
            // If we're listening on an "any" address then look for all interfaces and bind to each address on
            // each interface.
            if (addresses.any { address -> InetAddress.getAllByName(address).any { it.isAnyLocalAddress } }) {
                getAllInterfaceAddresses().ifEmpty {
                    listOf(InetAddress.getByName("localhost"))
                }
            } else {
                // getByName yields one address per name, so each name adds one entry per port.
                addresses.map { InetAddress.getByName(it) }
            }.flatMap { address ->
                    ports.map { port ->
                        InetSocketAddress(address, port)
                    }
                }

        private fun getAllInterfaceAddresses() =
            Collections.list(NetworkInterface.getNetworkInterfaces()).filter { networkInterface ->
                log.trace { "interface $networkInterface up:${networkInterface.isUp}" }
                // Interfaces that are down contribute no addresses.
                networkInterface.isUp
            }.flatMap { networkInterface ->
                Collections.list(networkInterface.inetAddresses)
            }
    }

    override fun start() {
        synchronized(this) {
            if (isRunning) {
                return
            }
            startManageServer()
            startXdrConnector()
            // The flag is set only after both servers have started, so if either start throws, the
            // server is still reported as not running.
            isRunning = true
        }
    }

    override fun stop() {
        synchronized(this) {
            if (isRunning.not()) {
                return
            }

            manageServer?.stop()
            xdrServer?.stop()

            isRunning = false
            log.info { "stopped" }
        }
    }

    override fun isRunning(): Boolean = isRunning

    private fun startXdrConnector() {
        xdrServer = injector.getInstance(XdrTcpConnectServer::class.java)
        xdrServer!!.start()
    }

    private fun startManageServer() {
        if (serverConfig.manageServerEnabled().not()) return
        manageServer = injector.getInstance(ManageServer::class.java)
        manageServer!!.start()
    }
}
