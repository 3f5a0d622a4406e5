/*
 * Holds the manage server's listen addresses, plain-text ports and optional TLS settings, also
 * read from the singular keys "address" and "port". validate() rejects non-positive plain ports
 * and any port that appears more than once across the plain and TLS lists, then runs the TLS
 * config's own check.
 */
package com.aerospike.connect.metrics.manage.config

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
     * Plain ports first, then TLS ports. Computed once, at construction.
     */
    val allPorts = ports + (tls?.ports ?: emptyList())

    fun validate() {
        val invalidPorts = ports.filter { it <= 0 }
        require(invalidPorts.isEmpty()) {
            "invalid ports $invalidPorts - should be greater than 0"
        }
        val allPorts = ports + (tls?.ports ?: emptyList())
        // Example: ports [8080] with TLS ports [8080, 8443] report [8080]. A port repeated within
        // one list is reported too.
        val duplicatePorts = allPorts.groupBy { it }.filter { it.value.size > 1 }.map { it.key }
        require(duplicatePorts.isEmpty()) {
            "duplicate ports configured $duplicatePorts - manage plain text and tls should be different ports"
        }
        tls?.validate()
    }

    /**
     * The default empty list turns clear text off.
     */
    fun isClearTextEnabled() = ports.isNotEmpty()

    fun isTlsEnabled() = tls != null
}
