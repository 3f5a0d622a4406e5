/*
 * Holds the manage endpoint's listen addresses, plain-text ports and optional TLS settings, and
 * accepts "address" and "port" as JSON aliases. validate checks the ports, and the two is-enabled
 * helpers report which listeners are configured.
 */
package com.aerospike.connect.outbound.server

import com.aerospike.connect.tls.config.TlsServerConfig
import com.fasterxml.jackson.annotation.JsonAlias

data class ManageServerConfig(
    @JsonAlias("address")
    val addresses: List<String> = listOf("0.0.0.0"),
    @JsonAlias("port")
    val ports: List<Int> = listOf(),
    val tls: TlsServerConfig? = null
) {
    val allPorts = ports + (tls?.ports ?: listOf())

    fun validate(): Unit = require(
        !ports.any { port -> port <= 0 }
    ) { "invalid ports ${ports.filter { it <= 0 }} - should be greater than 0" }.run {
        val allPorts = ports + (tls?.ports ?: listOf())
        // A port listed more than once across the plain and TLS lists fails. For example, ports
        // [8080] with TLS ports [8080] groups into 8080 -> [8080, 8080], so 8080 is reported.
        allPorts.groupBy { it }
            .filter { it.value.size > 1 }
            .keys.toList()
            .run {
                require(
                    this.isEmpty()
                ) { "duplicate ports configured $this - manage plain text and tls should be different ports" }
            }

        tls?.validate()
    }

    fun isClearTextEnabled() = ports.isNotEmpty()

    fun isTlsEnabled() = tls != null
}
