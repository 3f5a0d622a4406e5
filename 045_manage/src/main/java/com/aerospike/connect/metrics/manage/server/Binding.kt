package com.aerospike.connect.metrics.manage.server

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.Collections
import mu.KotlinLogging

private val log = KotlinLogging.logger {}

object Binding {
    fun getBindingEndpoints(addresses: List<String>, ports: List<Int>): List<InetSocketAddress> {
        // Determine if interface at 0.0.0.0 or a more specific interface is used.
        val unspecifiedAddress = addresses.any { address ->
            InetAddress.getAllByName(address).any {
                it.isAnyLocalAddress
            }
        }

        // If we are binding to the unspecified address, let's use all the interface addresses.
        // Otherwise just use the configured addresses.
        val addressesToUse = if (unspecifiedAddress) {
            val interfaceAddresses = getAllInterfaceAddresses()

            // Use localhost at least.
            interfaceAddresses.ifEmpty { listOf(InetAddress.getByName("localhost")) }
        } else {
            // getByName keeps only the first resolved address of each name.
            addresses.map { InetAddress.getByName(it) }
        }

        // Now bind to the addresses on all the configured ports.
        return addressesToUse.flatMap { address -> ports.map { InetSocketAddress(address, it) } }.distinct()
    }

    private fun getAllInterfaceAddresses(): List<InetAddress> {
        val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        return interfaces.filter { networkInterface ->
            log.trace {
                "interface $networkInterface up:${networkInterface.isUp}"
            }
            // Down interfaces are skipped. Loopback and IPv6 addresses of up interfaces are kept.
            networkInterface.isUp
        }.flatMap { networkInterface ->
            val inetAddresses = Collections.list(networkInterface.inetAddresses)
            inetAddresses
        }
    }
}
