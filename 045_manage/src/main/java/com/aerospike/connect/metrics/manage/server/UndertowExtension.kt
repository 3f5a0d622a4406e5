/*
 * Adds HTTP or HTTPS listeners to an Undertow builder for each address and port pair returned by
 * Binding.getBindingEndpoints. The TLS variant first sets builder-wide socket options for
 * protocols, cipher suites and required client authentication. It then creates one server SSL
 * context, which all its listeners share.
 */
package com.aerospike.connect.metrics.manage.server

import com.aerospike.connect.tls.config.TlsServerConfig
import com.aerospike.connect.tls.reload.SSLContextFactory
import io.undertow.Undertow
import mu.KotlinLogging
import org.xnio.Options
import org.xnio.Sequence
import org.xnio.SslClientAuthMode

private val log = KotlinLogging.logger("server")

fun Undertow.Builder.addTlsListeners(
    addresses: List<String>,
    tlsConfig: TlsServerConfig,
    sslContextFactory: SSLContextFactory,
    serverNamePrefix: String = "",
) {
    // With an empty list, or with null ciphers below, the builder's existing setting stays in
    // place.
    if (tlsConfig.protocols.isNotEmpty()) {
        setSocketOption(Options.SSL_ENABLED_PROTOCOLS, Sequence.of(tlsConfig.protocols))
    }

    tlsConfig.ciphers?.let {
        setSocketOption(Options.SSL_ENABLED_CIPHER_SUITES, Sequence.of(it))
    }

    if (tlsConfig.needClientAuthentication) {
        setSocketOption(Options.SSL_CLIENT_AUTH_MODE, SslClientAuthMode.REQUIRED)
    }

    val context = sslContextFactory.createServerContext(tlsConfig)
    for (endpoint in Binding.getBindingEndpoints(addresses, tlsConfig.ports)) {
        log.info { "${serverNamePrefix}binding tls to $endpoint" }
        // Binds to the numeric host address, so a wildcard address yields one listener per
        // interface address; for example, two interface addresses and ports 8443 and 9443 give
        // four listeners.
        addHttpsListener(endpoint.port, endpoint.address.hostAddress, context)
    }
}

fun Undertow.Builder.addClearTextListeners(addresses: List<String>, ports: List<Int>, serverNamePrefix: String = "") {
    for (endpoint in Binding.getBindingEndpoints(addresses, ports)) {
        log.info { "${serverNamePrefix}binding clear text to $endpoint" }
        addHttpListener(endpoint.port, endpoint.address.hostAddress)
    }
}
