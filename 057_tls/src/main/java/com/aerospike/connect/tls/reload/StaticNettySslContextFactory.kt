/*
 * Builds Netty SslContexts from TLS configs without any refresh. Server contexts need a keystore
 * and wrap the first X509 trust manager in an Aerospike trust manager that applies allowed peer
 * names and revocation settings. Client contexts use only optional keystore and truststore
 * factories.
 */
package com.aerospike.connect.tls.reload

import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.tls.TlsContextLoader
import com.aerospike.connect.tls.cert.AerospikeExtendedX509TrustManager
import com.aerospike.connect.tls.cert.AerospikeX509TrustManager
import com.aerospike.connect.tls.config.TlsConfig
import com.aerospike.connect.tls.config.TlsServerConfig
import io.netty.handler.ssl.ClientAuth
import io.netty.handler.ssl.SslContext
import io.netty.handler.ssl.SslContextBuilder
import jakarta.inject.Inject
import javax.net.ssl.TrustManager
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager

class StaticNettySslContextFactory @Inject constructor(
    private val tlsContextLoader: TlsContextLoader,
    private val errorRegistry: ErrorRegistry,
) {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    fun createServerContext(tlsConfig: TlsServerConfig): SslContext {
        // A server cannot present a certificate without a keystore, so a null keyStore throws
        // NullPointerException here.
        val keyStore = tlsConfig.keyStore!!
        val keyManagerFactory = tlsContextLoader.createKeyManagerFactory(keyStore).keyManagerFactory
        val trustManager = trustManager(tlsConfig)
        // mutualAuth true makes Netty require a client certificate, and false requests none.
        val clientAuth = if (tlsConfig.mutualAuth) ClientAuth.REQUIRE else ClientAuth.NONE
        val builder = SslContextBuilder.forServer(keyManagerFactory)
            .trustManager(trustManager)
            .clientAuth(clientAuth)
        // A null or empty cipher list leaves Netty's default ciphers in place.
        tlsConfig.ciphers?.let {
            if (it.isNotEmpty()) {
                builder.ciphers(it)
            }
        }
        // An empty protocol list likewise keeps the defaults.
        if (tlsConfig.protocols.isNotEmpty()) {
            builder.protocols(tlsConfig.protocols)
        }
        return builder.build()
    }

    private fun trustManager(tlsConfig: TlsServerConfig): TrustManager {
        val trustManagers = tlsContextLoader.createTrustManager(tlsConfig.trustStore)
        // Takes the first X509TrustManager from the loader's array and ignores any others.
        val trustManager = trustManagers.firstOrNull { it is X509TrustManager }
        // The extended branch must come first: X509ExtendedTrustManager is a subtype of
        // X509TrustManager, so reversing the order would never pick the extended wrapper.
        return when (trustManager) {
            is X509ExtendedTrustManager -> {
                log.trace { "using AerospikeExtendedX509TrustManager" }
                AerospikeExtendedX509TrustManager(
                    errorRegistry,
                    trustManager,
                    tlsConfig.allowedPeerNames,
                    tlsConfig.revokeCertificates,
                )
            }
            is X509TrustManager -> {
                log.trace { "using AerospikeX509TrustManager" }
                AerospikeX509TrustManager(
                    errorRegistry,
                    trustManager,
                    tlsConfig.allowedPeerNames,
                    tlsConfig.revokeCertificates,
                )
            }
            else -> {
                // Reached when the array is empty or holds no X509TrustManager.
                throw Exception("X509TrustManager not found")
            }
        }
    }

    /**
     * The client needs no keystore, so without one it presents no certificate. Ciphers, protocols,
     * peer names and revocation settings from the config are not applied on this path.
     */
    fun createClientContext(tlsConfig: TlsConfig): SslContext {
        val builder = SslContextBuilder.forClient()
        tlsConfig.keyStore?.let {
            val keyManagerFactory = tlsContextLoader.createKeyManagerFactory(it).keyManagerFactory
            builder.keyManager(keyManagerFactory)
        }
        // Without a truststore, Netty falls back to the JDK's default trust.
        tlsConfig.trustStore?.let {
            val trustManagerFactory = tlsContextLoader.createTrustManagerFactory(it)
            builder.trustManager(trustManagerFactory)
        }
        return builder.build()
    }
}
