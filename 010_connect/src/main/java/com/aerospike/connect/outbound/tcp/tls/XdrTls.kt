/*
 * Builds a Netty server-side SSL context from the connect server's TLS settings and supplies
 * SslHandlers for channels accepted on the configured TLS port. The context is built lazily on
 * first use, so validateSslContext can be called at startup to raise keystore or truststore errors
 * before traffic arrives. Per channel, enableTls decides whether TLS applies, and newHandler then
 * creates the handler. The trust manager wraps the truststore's first X509 manager with peer-name
 * and revocation checks.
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

import java.net.InetSocketAddress

import javax.inject.Inject
import javax.inject.Singleton
import javax.net.ssl.TrustManager
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager

import mu.KotlinLogging

/**
 * TLS support for the XDR protocol server.
 */
@Singleton
class XdrTls @Inject constructor(
    private val serverConfig: ConnectServerConfig,
    private val errorRegistry: ErrorRegistry
) {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * Building this needs tls and its keyStore to be non-null, and throws on first access
     * otherwise; that is why validateSslContext builds it only when TLS is enabled.
     */
    private val sslContext: SslContext by lazy {
        val tlsConfig = serverConfig.tls!!

        val keyManagerFactory =
            TlsContextLoader.createKeyManagerFactory(tlsConfig.keyStore!!)

        val trustManager = trustManager(tlsConfig)

        // With mutualAuth set, clients must present a certificate, which the wrapped trust manager
        // then checks.
        val clientAuth = if (tlsConfig.mutualAuth) ClientAuth.REQUIRE else ClientAuth.NONE

        val sslctx = SslContextBuilder.forServer(keyManagerFactory)
            .trustManager(trustManager)
            .clientAuth(clientAuth)
            .build()

        sslctx
    }

    private fun trustManager(
        tlsConfig: TlsServerConfig
    ): TrustManager {
        val managers = TlsContextLoader.createTrustManager(tlsConfig.trustStore)
        val trustManager = managers.firstOrNull { it is X509TrustManager }
        // The extended type is tested first because it is a subtype of X509TrustManager; in the
        // other order the extended wrapper would never be chosen. A null result falls to the else
        // branch.
        return when (trustManager) {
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
            else -> {
                throw Exception("X509TrustManager not found")
            }
        }
    }

    fun enableTls(ch: SocketChannel): Boolean {
        if (serverConfig.isTlsEnabled()) {
            val localAddress: InetSocketAddress = ch.localAddress()
            val port: Int = localAddress.port
            val tls = serverConfig.tls
            // Only connections accepted on the TLS port get TLS; with a TLS port of 3443, a
            // channel on local port 3000 stays plain.
            if (tls?.let { port == it.port } == true) {
                return true
            }
        }
        return false
    }

    fun newHandler(alloc: ByteBufAllocator): SslHandler {
        return sslContext.newHandler(alloc)
    }

    /**
     * Creates the SslContext so that configuration errors are thrown here
     */
    fun validateSslContext() {
        if (!serverConfig.isTlsEnabled()) {
            return
        }

        // forces the lazy SslContext to be built
        @Suppress("UNUSED_EXPRESSION")
        sslContext.sessionTimeout()
    }
}
