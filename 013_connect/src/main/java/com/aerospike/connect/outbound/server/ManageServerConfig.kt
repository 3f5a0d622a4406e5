/*
 * Holds the manage server's listen addresses, plain-text ports and optional TLS settings; validate
 * rejects non-positive plain ports and any port shared across the plain and TLS lists.
 */
package com.aerospike.connect.outbound.server

import com.aerospike.connect.tls.config.TlsServerConfig
import com.fasterxml.jackson.annotation.JsonAlias

data class ManageServerConfig(
    @JsonAlias("address")
    val addresses: List<String> = listOf("0.0.0.0"),
    @JsonAlias("port")
    val ports: List<Int> = emptyList(),
    val tls: TlsServerConfig? = null
) {
    /**
     * Evaluated once at construction; e.g. ports [80] with TLS ports [80, 443] give [80, 80, 443].
     */
    val allPorts = ports + tls?.ports.orEmpty()

    fun validate() {
        // Only plain-text ports are checked for being positive here.
        val invalidPorts = ports.filter { it <= 0 }
        if (invalidPorts.isNotEmpty()) {
            throw IllegalArgumentException("invalid ports $invalidPorts - should be greater than 0")
        }

        val duplicatePorts = allPorts.groupBy { it }.filter { it.value.size > 1 }.map { it.key }
        if (duplicatePorts.isNotEmpty()) {
            throw IllegalArgumentException("duplicate ports configured $duplicatePorts - manage plain text and tls should be different ports")
        }

        tls?.validate()
    }

    fun isClearTextEnabled() = ports.isNotEmpty()

    fun isTlsEnabled() = tls != null
}
