/*
 * Holds the manage endpoint's bind address, an optional plain port and optional TLS settings. Each
 * mode is enabled only when its value is present, and validate() rejects a plain port that is
 * shared with TLS or not positive.
 */
package com.aerospike.connect.outbound.server

import com.aerospike.connect.tls.config.TlsServerConfig

data class ManageServerConfig(
    val address: String = "0.0.0.0",
    val port: Int? = null,
    val tls: TlsServerConfig? = null
) {
    val isClearTextEnabled: Boolean
        get() = port != null

    val isTlsEnabled: Boolean
        get() = tls != null

    fun validate() {
        if (port != null && port == tls?.port) {
            throw Exception("manage plain text and tls configured with the same port $port")
        }
        if (port != null && port!! <= 0) {
            throw Exception("manage port should be greater than 0")
        }
        tls?.validate()
    }
}
