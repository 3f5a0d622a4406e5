/*
 * Builds plain JDK SSLContext objects from PEM files by passing them to Netty's SslContextBuilder,
 * forcing the JDK provider and unwrapping the resulting JdkSslContext. Each public overload
 * funnels into one of two private builders, which differ in what is optional. The server side
 * always sets its own chain and key and adds trusted certs only when given. The client side always
 * sets trusted certs and adds its own chain and key only as a pair. Several PEM files are read as
 * one stream by concatenation, and key store or trust store loading is refused outright.
 */
package com.aerospike.connect.tls.pem

import io.netty.handler.ssl.JdkSslContext
import io.netty.handler.ssl.SslContextBuilder
import io.netty.handler.ssl.SslProvider
import java.io.File
import java.io.InputStream
import java.io.SequenceInputStream
import java.security.KeyStore
import java.util.Vector
import javax.net.ssl.SSLContext

class NettyPemParser : PemParser {
    override fun loadKeyStore(
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?,
        keyStorePassword: String?,
    ): KeyStore {
        // Throws on every call, because this parser produces SSLContext objects only.
        throw UnsupportedOperationException("loading key store not supported.")
    }

    override fun loadTrustStore(
        x509CertChainPemFiles: List<File>,
        keyStorePassword: String?,
    ): KeyStore {
        throw UnsupportedOperationException("loading trust store not supported.")
    }

    override fun createServerSSLContext(
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?,
    ): SSLContext {
        // A null trust list skips the trustManager call below, so the builder keeps Netty's
        // default trust handling for this context.
        return createServerSSLContextInternal(
            x509TrustedCertsPemFiles = null,
            x509CertChainPemFiles,
            privateKeyPemFile,
            privateKeyPemFilePassword,
        )
    }

    override fun createServerSSLContext(
        x509TrustedCertsPemFiles: List<File>,
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?,
    ): SSLContext {
        return createServerSSLContextInternal(
            x509TrustedCertsPemFiles,
            x509CertChainPemFiles,
            privateKeyPemFile,
            privateKeyPemFilePassword,
        )
    }

    private fun createServerSSLContextInternal(
        x509TrustedCertsPemFiles: List<File>?,
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?,
    ): SSLContext {
        // Chain files are joined in list order, so the certificate order in the chain follows the
        // order of the files.
        val certChainInputStream = concatFiles(x509CertChainPemFiles)
        val builder = SslContextBuilder.forServer(
            certChainInputStream,
            privateKeyPemFile.inputStream(),
            privateKeyPemFilePassword,
        )

        if (x509TrustedCertsPemFiles != null) {
            val trustedCertInputStream = concatFiles(x509TrustedCertsPemFiles)
            builder.trustManager(trustedCertInputStream)
        }
        return toSSLContext(builder)
    }

    override fun createClientSSLContext(
        x509TrustedCertsPemFiles: List<File>,
    ): SSLContext {
        return createClientSSLContextInternal(
            x509TrustedCertsPemFiles,
            x509CertChainPemFiles = null,
            privateKeyPemFile = null,
            privateKeyPemFilePassword = null,
        )
    }

    override fun createClientSSLContext(
        x509TrustedCertsPemFiles: List<File>,
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?,
    ): SSLContext {
        return createClientSSLContextInternal(
            x509TrustedCertsPemFiles,
            x509CertChainPemFiles,
            privateKeyPemFile,
            privateKeyPemFilePassword,
        )
    }

    private fun createClientSSLContextInternal(
        x509TrustedCertsPemFiles: List<File>,
        x509CertChainPemFiles: List<File>?,
        privateKeyPemFile: File?,
        privateKeyPemFilePassword: String?,
    ): SSLContext {
        val builder = SslContextBuilder.forClient()

        val trustedCertInputStream = concatFiles(x509TrustedCertsPemFiles)
        builder.trustManager(trustedCertInputStream)

        // Either piece of client identity given alone is rejected. For example, a chain with a
        // null key throws the second IllegalArgumentException. Through the public overloads, both
        // are null or both are non-null.
        if (x509CertChainPemFiles != null || privateKeyPemFile != null) {
            if (x509CertChainPemFiles == null) {
                throw IllegalArgumentException("x509CertChainPemFiles cannot be null when privateKeyPemFile is specified")
            }
            if (privateKeyPemFile == null) {
                throw IllegalArgumentException("privateKeyPemFile cannot be null when x509CertChainPemFiles is specified")
            }

            val certChainInputStream = concatFiles(x509CertChainPemFiles)
            builder.keyManager(
                certChainInputStream,
                privateKeyPemFile.inputStream(),
                privateKeyPemFilePassword,
            )
        }
        return toSSLContext(builder)
    }

    @Suppress("DEPRECATION")
    private fun toSSLContext(builder: SslContextBuilder): SSLContext {
        // The JDK provider is selected so that the built context can be a JdkSslContext, from
        // which the plain SSLContext is unwrapped. Any other context type throws.
        val context = builder.sslProvider(SslProvider.JDK).build()
        if (context is JdkSslContext) {
            return context.context()
        } else {
            throw UnsupportedOperationException("failed to load SSL Context.")
        }
    }

    /**
     * Opens every file eagerly and reads the streams back to back as one. An empty list yields a
     * stream that is exhausted at once.
     */
    private fun concatFiles(files: List<File>): InputStream =
        SequenceInputStream(Vector(files.map { it.inputStream() }).elements())
}
