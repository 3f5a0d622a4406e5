/*
 * Turns configured host strings and ports into the socket endpoints to bind. If any address
 * resolves to a wildcard address, every address of each up network interface is used; otherwise
 * each string is resolved to one address. Each address is then paired with each port, and repeated
 * endpoints are dropped.
 */
package com.aerospike.connect.metrics.manage.server

import com.aerospike.connect.logging.KotlinLogging
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.Collections

private val log = KotlinLogging.logger("server")

internal object Binding {
    fun getBindingEndpoints(addresses: List<String>, ports: List<Int>): List<InetSocketAddress> {
        val unspecifiedAddress =
            addresses.any { address -> InetAddress.getAllByName(address).any { it.isAnyLocalAddress } }

        val addressesToUse = if (unspecifiedAddress) {
            val allAddresses = getAllInterfaceAddresses()

            // Fall back to localhost when no interface addresses are found.
            allAddresses.ifEmpty {
                listOf(InetAddress.getByName("localhost"))
            }
        } else {
            addresses.map { InetAddress.getByName(it) }
        }

        // Example: addresses [a, b] with ports [80, 443] give a:80, a:443, b:80 and b:443. An
        // empty port list gives no endpoints.
        return addressesToUse.flatMap { address -> ports.map { port -> InetSocketAddress(address, port) } }.distinct()
    }

    private fun getAllInterfaceAddresses(): List<InetAddress> {
        // Only interfaces that are up contribute addresses; a loopback interface counts if it is
        // up.
        return Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter {
                log.trace {
                    "interface $it up:${it.isUp}"
                }
                it.isUp
            }
            .flatMap { ifc -> Collections.list(ifc.inetAddresses) }
    }
}
