/*
 * Builds Netty SslContext objects from TLS config, taking key and trust material from
 * TlsContextLoader. The client path adds a key manager or trust manager only when the matching
 * store is configured. The server path requires a keystore and wraps the loader's first X509 trust
 * manager in an Aerospike wrapper carrying allowed peer names, revoked certificates and the error
 * registry. It also sets client auth, ciphers and protocols from the config.
 */
package com.aerospike.connect.tls.reload

import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.tls.TlsContextLoader
import com.aerospike.connect.tls.cert.AerospikeExtendedX509TrustManager
import com.aerospike.connect.tls.cert.AerospikeX509TrustManager
import com.aerospike.connect.tls.config.TlsConfig
import com.aerospike.connect.tls.config.TlsServerConfig
import io.netty.handler.ssl.ClientAuth
import io.netty.handler.ssl.SslContext
import io.netty.handler.ssl.SslContextBuilder
import javax.inject.Inject
import javax.net.ssl.TrustManager
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager
import mu.KotlinLogging

class StaticNettySslContextFactory @Inject constructor(
    private val tlsContextLoader: TlsContextLoader,
    private val errorRegistry: ErrorRegistry,
) {
    /**
     * Create and return the client [SslContext] based on [TlsConfig].
     */
    fun createClientContext(tlsConfig: TlsConfig): SslContext {
        val builder: SslContextBuilder = SslContextBuilder.forClient()

        // keystore is optional in client ssl builder
        tlsConfig.keyStore?.let {
            val keyManagerFactory = tlsContextLoader.createKeyManagerFactory(it)
            builder.keyManager(keyManagerFactory.keyManagerFactory)
        }

        // truststore is optional in client ssl builder
        tlsConfig.trustStore?.let {
            val trustManagerFactory = tlsContextLoader.createTrustManagerFactory(it)
            builder.trustManager(trustManagerFactory)
        }

        val context = builder.build()

        return context
    }

    /**
     * Create and return the server [SslContext] based on [TlsServerConfig].
     */
    fun createServerContext(tlsConfig: TlsServerConfig): SslContext {
        // keystore is mandatory in server context
        val keyStore = tlsConfig.keyStore!!
        // The keystore was forced non-null just before this call, so a server config without one
        // throws NullPointerException before any loading.
        val keyManagerFactory = tlsContextLoader.createKeyManagerFactory(keyStore)

        val trustManager = trustManager(tlsConfig)

        // REQUIRE fails the handshake when the client sends no certificate, while NONE never
        // requests one.
        val clientAuth = if (tlsConfig.mutualAuth) ClientAuth.REQUIRE else ClientAuth.NONE

        val builder = SslContextBuilder
            .forServer(keyManagerFactory.keyManagerFactory)
            .trustManager(trustManager)
            .clientAuth(clientAuth)

        // A null or empty cipher list keeps Netty's default suites, and a non-empty list replaces
        // them.
        tlsConfig.ciphers?.let {
            if (it.isNotEmpty()) {
                builder.ciphers(it)
            }
        }

        // An empty protocol list keeps the engine's default protocols.
        val protocols = tlsConfig.protocols
        if (protocols.isNotEmpty()) {
            builder.protocols(protocols)
        }

        return builder.build()
    }

    /**
     * Takes the first X509TrustManager the loader returns. The extended subtype is tested first
     * because it also matches X509TrustManager, so it gets the extended wrapper. When no entry is
     * an X509TrustManager, a plain Exception aborts server context creation.
     */
    private fun trustManager(tlsConfig: TlsServerConfig): TrustManager =
        when (val trustManager = tlsContextLoader.createTrustManager(
            tlsConfig.trustStore
        ).firstOrNull { it is X509TrustManager }
        ) {
            is X509ExtendedTrustManager -> {
                log.trace { "using AerospikeExtendedX509TrustManager" }
                AerospikeExtendedX509TrustManager(
                    errorRegistry,
                    trustManager,
                    tlsConfig.allowedPeerNames,
                    tlsConfig.revokeCertificates
                )
            }

            is X509TrustManager -> {
                log.trace { "using AerospikeX509TrustManager" }
                AerospikeX509TrustManager(
                    errorRegistry,
                    trustManager,
                    tlsConfig.allowedPeerNames,
                    tlsConfig.revokeCertificates
                )
            }

            else -> throw Exception("X509TrustManager not found")
        }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
