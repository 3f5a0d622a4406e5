/*
 * Builds a Netty server SSL context once, on first use, from the configured key store and trust
 * store, and makes per-connection SslHandlers from it. The trust manager found in the trust store
 * is wrapped with the peer-name and revocation settings. Client certificates are required only
 * when mutual auth is set. enableTls decides for each channel whether TLS applies, and
 * validateSslContext lets startup force the context to be built so configuration errors show up
 * before the first connection.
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
import mu.KotlinLogging
import javax.inject.Inject
import javax.inject.Singleton
import javax.net.ssl.TrustManager
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager

/**
 * This class is a wrapper for SslContext
 */
@Singleton
class XdrTls @Inject constructor(
    private val serverConfig: ConnectServerConfig,
    private val errorRegistry: ErrorRegistry
) {
    companion object {
        private val log = KotlinLogging.logger(XdrTlsCompanionLogClosure)
    }

    private val sslContext: SslContext by lazy {
        // If the TLS or key store config is missing, this throws on first access. Kotlin's lazy
        // does not cache the failure, so a later access tries again.
        val tlsConfig = serverConfig.tls!!
        val keyStore = tlsConfig.keyStore!!
        val keyManagerFactory = TlsContextLoader.createKeyManagerFactory(keyStore)

        val trustManager = trustManager(tlsConfig)
        val clientAuth = if (tlsConfig.mutualAuth) {
            ClientAuth.REQUIRE
        } else {
            ClientAuth.NONE
        }

        SslContextBuilder.forServer(keyManagerFactory)
            .trustManager(trustManager)
            .clientAuth(clientAuth)
            .build()
    }

    private fun trustManager(tlsConfig: TlsServerConfig): TrustManager {
        val trustManagers = TlsContextLoader.createTrustManager(tlsConfig.trustStore)
        // The extended branch must stay first, since an X509ExtendedTrustManager is also an
        // X509TrustManager. If no X509 manager exists, find returns null and the else branch
        // throws.
        return when (val trustManager = trustManagers.find { it is X509TrustManager }) {
            is X509ExtendedTrustManager -> {
                log.trace(XdrTlsTrustManagerClosure)

                AerospikeExtendedX509TrustManager(
                    errorRegistry,
                    trustManager,
                    tlsConfig.allowedPeerNames,
                    tlsConfig.revokeCertificates
                )
            }
            is X509TrustManager -> {
                log.trace(XdrTlsTrustManagerClosure2)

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

    fun enableTls(ch: SocketChannel): Boolean {
        // TLS applies only to channels on the configured TLS port. With that port at 4000, a
        // channel bound to 3000 gets false.
        return serverConfig.isTlsEnabled &&
            ch.localAddress().port == serverConfig.tls?.port
    }

    fun newHandler(alloc: ByteBufAllocator): SslHandler {
        return sslContext.newHandler(alloc)
    }

    /**
     * Dummy method to force lazy sslContext to initialize
     */
    fun validateSslContext() {
        if (!serverConfig.isTlsEnabled) return
        sslContext.sessionTimeout()
    }
}
