/*
 * Builds the server-side Netty SslContext for gRPC from a TLS server config. The key store
 * supplies the key manager. The first X509 trust manager from the trust store is wrapped with
 * peer-name and revocation checks. The mutual-auth, cipher and protocol settings are then applied
 * before gRPC's own settings are layered on and the context is built.
 */
package com.aerospike.connect.outbound.grpc.reload

import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.ErrorRegistry
import io.grpc.netty.GrpcSslContexts
import io.netty.handler.ssl.ClientAuth
import io.netty.handler.ssl.SslContext
import io.netty.handler.ssl.SslContextBuilder
import com.aerospike.connect.tls.TlsContextLoader
import com.aerospike.connect.tls.cert.AerospikeExtendedX509TrustManager
import com.aerospike.connect.tls.cert.AerospikeX509TrustManager
import com.aerospike.connect.tls.config.TlsServerConfig
import jakarta.inject.Inject
import javax.net.ssl.TrustManager
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager

/**
 * [StaticNettySslContextFactory] creates Netty [SslContext] instances for the
 * gRPC server from a [TlsServerConfig].
 */
class StaticNettySslContextFactory @Inject constructor(
    private val tlsContextLoader: TlsContextLoader,
    private val errorRegistry: ErrorRegistry,
) {
    fun createServerContext(tlsConfig: TlsServerConfig): SslContext {
        // The !! throws a NullPointerException when the config has no key store, so a TLS server
        // config must always carry one.
        val keyManagerFactory = tlsContextLoader.createKeyManagerFactory(tlsConfig.keyStore!!)

        val trustManager = trustManager(tlsConfig)

        // create SSL context for netty-grpc
        val clientAuth = if (tlsConfig.mutualAuth) ClientAuth.REQUIRE else ClientAuth.NONE
        // With mutualAuth false, ClientAuth.NONE means the server never asks clients for a
        // certificate. The wrapped trust manager then has no client chain to check.
        val context = SslContextBuilder
            .forServer(keyManagerFactory.keyManagerFactory)
            .trustManager(trustManager)
            .clientAuth(clientAuth)
        // A null or empty cipher list leaves the builder's default cipher suites untouched instead
        // of setting an empty list.
        tlsConfig.ciphers?.let {
            if (it.isNotEmpty()) {
                context.ciphers(it)
            }
        }
        // As with ciphers, an empty protocols list keeps the builder's defaults.
        if (tlsConfig.protocols.isNotEmpty()) {
            context.protocols(tlsConfig.protocols)
        }
        // GrpcSslContexts.configure adds the gRPC-specific setup, such as HTTP/2 protocol
        // negotiation, before the context is built.
        return GrpcSslContexts.configure(context).build()
    }

    private fun trustManager(tlsConfig: TlsServerConfig): TrustManager {
        val trustManagers = tlsContextLoader.createTrustManager(tlsConfig.trustStore)

        // Only the first X509TrustManager the loader returns is used. Any further trust managers
        // are ignored.
        val foundManager = trustManagers.firstOrNull { it is X509TrustManager }
        // X509ExtendedTrustManager is a subtype of X509TrustManager, so this check must come
        // first. If the order were swapped, the extended wrapper would never be chosen.
        return if (foundManager is X509ExtendedTrustManager) {
            log.trace { "using AerospikeExtendedX509TrustManager" }
            AerospikeExtendedX509TrustManager(
                errorRegistry = errorRegistry,
                trustManager = foundManager,
                validPeerNames = tlsConfig.allowedPeerNames,
                revokeCertificates = tlsConfig.revokeCertificates,
            )
        } else if (foundManager is X509TrustManager) {
            log.trace { "using AerospikeX509TrustManager" }
            AerospikeX509TrustManager(
                errorRegistry = errorRegistry,
                delegate = foundManager,
                validPeerNames = tlsConfig.allowedPeerNames,
                revokeCertificates = tlsConfig.revokeCertificates,
            )
        } else {
            // When the trust store yields no X509 trust manager, creating the server context
            // fails.
            throw Exception("X509TrustManager not found")
        }
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
