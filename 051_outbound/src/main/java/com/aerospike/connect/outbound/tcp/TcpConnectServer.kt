/*
 * Starts and stops the outbound TCP listeners together, and works out which socket endpoints a
 * listener should bind to. start and stop share the instance lock and the isRunning flag, so
 * repeated calls do nothing. start brings up the optional manage server before the XDR server, and
 * both come from the Guice injector.
 */
package com.aerospike.connect.outbound.tcp

import com.aerospike.connect.outbound.server.ConnectServer
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.google.inject.Injector
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import javax.inject.Inject
import mu.KotlinLogging

class TcpConnectServer @Inject constructor(
    private val serverConfig: ConnectServerConfig,
    private val injector: Injector
) : ConnectServer {
    private var manageServer: ManageServer? = null
    private var xdrServer: XdrTcpConnectServer? = null
    /**
     * This flag is guarded by the instance lock and is set only after both start calls have
     * returned without throwing.
     */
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
                // The ?. call skips the manage server when config disabled it and it was never
                // created.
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
        if (!serverConfig.manageServerEnabled()) {
            return
        }
        manageServer = injector.getInstance(ManageServer::class.java)
        manageServer!!.start()
    }

    companion object {
        private val log = KotlinLogging.logger {}

        fun getBindingEndpoints(address: String, port: Int): List<InetSocketAddress> =
            if (InetAddress.getAllByName(address).any { it.isAnyLocalAddress }) {
                getAllInterfaceAddresses(port).ifEmpty {
                    listOf(InetSocketAddress("localhost", port))
                }
            } else {
                listOf(InetSocketAddress(address, port))
            }

        fun getAllInterfaceAddresses(port: Int): List<InetSocketAddress> {
            return NetworkInterface.getNetworkInterfaces()
                .toList()
                .filter {
                    // Trace logging runs as a side effect of the filter, and loopback and virtual
                    // interfaces are kept as long as they are up.
                    log.trace {
                        "network interface - name: ${it.name}, display name: ${it.displayName}, up: ${it.isUp}," +
                            " virtual: ${it.isVirtual}, loopback: ${it.isLoopback}"
                    }
                    it.isUp
                }
                .flatMap { ifc -> ifc.inetAddresses.toList().map { inet -> InetSocketAddress(inet, port) } }
        }
    }
}
