/*
 * Extension functions on Undertow's builder that add HTTPS or plain HTTP listeners for each
 * endpoint that Binding derives from the given addresses and ports. Each binding is logged with an
 * optional name prefix. The TLS variant first sets the protocols, cipher suites and required
 * client authentication as socket options on the builder, then builds one SSL context for all of
 * its listeners.
 */
package com.aerospike.connect.metrics.manage.server

import com.aerospike.connect.logging.KLogger
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.tls.config.TlsServerConfig
import com.aerospike.connect.tls.reload.SSLContextFactory
import io.undertow.Undertow
import org.xnio.Options
import org.xnio.Sequence
import org.xnio.SslClientAuthMode

private val log: KLogger = KotlinLogging.logger("server")

fun Undertow.Builder.addTlsListeners(addresses: List<String>, tlsConfig: TlsServerConfig,
                                     sslContextFactory: SSLContextFactory, serverNamePrefix: String = "") {
    // An empty protocol list sets no option here, so the enabled protocols are left as they are.
    if (tlsConfig.protocols.isNotEmpty()) {
        setSocketOption(Options.SSL_ENABLED_PROTOCOLS, Sequence.of(tlsConfig.protocols))
    }

    // A null cipher list leaves the cipher suites unset. A non-null list, even an empty one, is
    // applied as given.
    if (tlsConfig.ciphers != null) {
        setSocketOption(Options.SSL_ENABLED_CIPHER_SUITES, Sequence.of(tlsConfig.ciphers))
    }

    if (tlsConfig.needClientAuthentication) {
        setSocketOption(Options.SSL_CLIENT_AUTH_MODE, SslClientAuthMode.REQUIRED)
    }

    // The context is created once, before the loop, and the same instance is passed to every HTTPS
    // listener.
    val sslContext = sslContextFactory.createServerContext(tlsConfig)
    val bindingEndpoints = Binding.getBindingEndpoints(addresses, tlsConfig.ports)
    bindingEndpoints.forEach {
        log.info { "${serverNamePrefix}binding tls to $it" }
        // Undertow binds by host string, so the resolved address is passed in its textual form.
        addHttpsListener(it.port, it.address.hostAddress, sslContext)
    }
}

fun Undertow.Builder.addClearTextListeners(addresses: List<String>, ports: List<Int>, serverNamePrefix: String = "") {
    val bindingEndpoints = Binding.getBindingEndpoints(addresses, ports)
    bindingEndpoints.forEach {
        log.info { "${serverNamePrefix}binding clear text to $it" }
        addHttpListener(it.port, it.address.hostAddress)
    }
}
