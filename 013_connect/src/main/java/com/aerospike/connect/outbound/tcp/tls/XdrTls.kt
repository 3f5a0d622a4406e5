/*
 * Builds the Netty server SslContext for incoming connections from the server TLS config, and
 * decides for each channel whether TLS applies. The context is built lazily, once.
 * validateSslContext forces it at startup so that configuration errors surface before the first
 * connection, and newHandler then gives out one SslHandler per channel. The trust-store manager is
 * wrapped so that client certificates also face the peer-name and revocation checks.
 */
package com.aerospike.connect.outbound.tcp.tls

import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.tls.TlsContextLoader
import com.aerospike.connect.tls.config.TlsServerConfig
import io.netty.buffer.ByteBufAllocator
import io.netty.channel.socket.SocketChannel
import io.netty.handler.ssl.ClientAuth
import io.netty.handler.ssl.SslContext
import io.netty.handler.ssl.SslContextBuilder
import io.netty.handler.ssl.SslHandler
import javax.inject.Inject
import javax.inject.Singleton
import javax.net.ssl.TrustManager
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager
import mu.KotlinLogging

@Singleton
class XdrTls @Inject constructor(
    private val serverConfig: ConnectServerConfig,
    private val errorRegistry: ErrorRegistry,
    private val tlsContextLoader: TlsContextLoader
) {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * By default the lazy value is synchronized, so it is built once across threads. The `!!`
     * calls throw if TLS is enabled without a tls or keyStore section.
     */
    private val sslContext: SslContext by lazy {
        val tlsConfig = serverConfig.tls!!
        val keyStoreConfig = tlsConfig.keyStore!!
        val getKeyManagerFactoryResult = tlsContextLoader.createKeyManagerFactory(keyStoreConfig)
        val keyManagerFactory = getKeyManagerFactoryResult.keyManagerFactory
        val trustManager = trustManager(tlsConfig)
        // With NONE the server does not request a client certificate, so the client-side checks
        // never run.
        val clientAuth = if (tlsConfig.mutualAuth) ClientAuth.REQUIRE else ClientAuth.NONE

        SslContextBuilder
            .forServer(keyManagerFactory)
            .trustManager(trustManager)
            .clientAuth(clientAuth)
            .apply {
                // A null or empty cipher list, or an empty protocol list, leaves Netty's defaults
                // in place.
                tlsConfig.ciphers?.let { if (it.isNotEmpty()) this.ciphers(it) }
                if (tlsConfig.protocols.isNotEmpty()) {
                    this.protocols(tlsConfig.protocols)
                }
            }
            .build()
    }

    private fun trustManager(tlsConfig: TlsServerConfig): TrustManager {
        val trustManagers = tlsContextLoader.createTrustManager(tlsConfig.trustStore)
        // The extended branch must come first, since an X509ExtendedTrustManager also matches
        // X509TrustManager. Only the first X509 manager found is used.
        return when (val trustManager = trustManagers.firstOrNull { it is X509TrustManager }) {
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
    }

    fun enableTls(ch: SocketChannel): Boolean =
        if (!serverConfig.isTlsEnabled) {
            false
        } else {
            // For example, with TLS ports [3000], a connection accepted on local port 3001 stays
            // plaintext. Null ports also give false.
            serverConfig.tls?.ports?.contains(ch.localAddress().port) == true
        }

    fun newHandler(alloc: ByteBufAllocator): SslHandler {
        return sslContext.newHandler(alloc)
    }

    /**
     * Skipped when TLS is off, so a missing TLS config does not throw.
     */
    fun validateSslContext() {
        if (!serverConfig.isTlsEnabled) {
            return
        }
        // force the lazy ssl context to initialize
        sslContext.sessionTimeout()
    }
}
