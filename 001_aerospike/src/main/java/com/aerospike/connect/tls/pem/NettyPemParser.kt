/*
 * Builds javax.net.ssl SSLContext objects for servers and clients from PEM files by passing them
 * to Netty's SslContextBuilder and unwrapping the JDK-backed result. Each public factory delegates
 * to a private server or client builder. That builder joins multiple PEM files into one stream via
 * concatFiles, sets the key material and optional trust material, and finishes through
 * toSSLContext. Requesting a KeyStore or trust store is not supported and always throws.
 */
package com.aerospike.connect.tls.pem

import com.aerospike.shaded.io.netty.handler.ssl.JdkSslContext
import com.aerospike.shaded.io.netty.handler.ssl.SslContext
import com.aerospike.shaded.io.netty.handler.ssl.SslContextBuilder
import com.aerospike.shaded.io.netty.handler.ssl.SslProvider
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.SequenceInputStream
import java.security.KeyStore
import java.util.Vector
import javax.net.ssl.SSLContext

class NettyPemParser : PemParser {

    /**
     * Always throws UnsupportedOperationException, because this parser only produces SSLContext
     * instances and never KeyStore objects.
     */
    override fun loadKeyStore(
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?,
        keyStorePassword: String?
    ): KeyStore {
        throw UnsupportedOperationException("loading key store not supported.")
    }

    override fun loadTrustStore(
        x509CertChainPemFiles: List<File>,
        keyStorePassword: String?
    ): KeyStore {
        throw UnsupportedOperationException("loading trust store not supported.")
    }

    /**
     * Server context without trust material: the trusted files are passed as null, so no trust
     * manager is set on the builder.
     */
    override fun createServerSSLContext(
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?
    ): SSLContext {
        return createServerSSLContextInternal(
            x509TrustedCertsPemFiles = null,
            x509CertChainPemFiles = x509CertChainPemFiles,
            privateKeyPemFile = privateKeyPemFile,
            privateKeyPemFilePassword = privateKeyPemFilePassword
        )
    }

    override fun createServerSSLContext(
        x509TrustedCertsPemFiles: List<File>,
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?
    ): SSLContext {
        return createServerSSLContextInternal(
            x509TrustedCertsPemFiles = x509TrustedCertsPemFiles,
            x509CertChainPemFiles = x509CertChainPemFiles,
            privateKeyPemFile = privateKeyPemFile,
            privateKeyPemFilePassword = privateKeyPemFilePassword
        )
    }

    private fun createServerSSLContextInternal(
        x509TrustedCertsPemFiles: List<File>?,
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?
    ): SSLContext {
        // All chain files are opened here and read back to back, so a chain split across several
        // PEM files (for example, leaf then intermediate) reads as one PEM stream. A missing file
        // throws FileNotFoundException before the builder is created.
        val certChainInputStream = concatFiles(x509CertChainPemFiles)

        val builder = SslContextBuilder.forServer(
            certChainInputStream,
            FileInputStream(privateKeyPemFile),
            privateKeyPemFilePassword
        )

        // Trust files are applied only when supplied; otherwise the builder keeps its default
        // trust settings.
        if (x509TrustedCertsPemFiles != null) {
            val trustedCertInputStream = concatFiles(x509TrustedCertsPemFiles)
            builder.trustManager(trustedCertInputStream)
        }

        return builder.toSSLContext()
    }

    /**
     * Trust-only client context: the chain, key and password are all null, so no key manager is
     * configured.
     */
    override fun createClientSSLContext(x509TrustedCertsPemFiles: List<File>): SSLContext {
        return createClientSSLContextInternal(x509TrustedCertsPemFiles, null, null, null)
    }

    override fun createClientSSLContext(
        x509TrustedCertsPemFiles: List<File>,
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?
    ): SSLContext {
        return createClientSSLContextInternal(
            x509TrustedCertsPemFiles,
            x509CertChainPemFiles,
            privateKeyPemFile,
            privateKeyPemFilePassword
        )
    }

    private fun createClientSSLContextInternal(
        x509TrustedCertsPemFiles: List<File>,
        x509CertChainPemFiles: List<File>?,
        privateKeyPemFile: File?,
        privateKeyPemFilePassword: String?
    ): SSLContext {
        val builder = SslContextBuilder.forClient()
        val trustedCertInputStream = concatFiles(x509TrustedCertsPemFiles)
        builder.trustManager(trustedCertInputStream)

        // Chain and key must be given together. If either is non-null, both are required, so a
        // chain with a null key throws IllegalArgumentException. If both are null, the client is
        // built with no certificate of its own.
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
                FileInputStream(privateKeyPemFile),
                privateKeyPemFilePassword
            )
        }

        return builder.toSSLContext()
    }

    private fun SslContextBuilder.toSSLContext(): SSLContext {
        // Forcing the JDK provider makes build return a JdkSslContext, whose wrapped javax.net.ssl
        // SSLContext is returned. Any other context type falls through to the exception.
        val context = sslProvider(SslProvider.JDK).build()
        if (context is JdkSslContext) {
            return context.context()
        }
        throw UnsupportedOperationException("failed to load SSL Context.")
    }

    private fun concatFiles(files: List<File>): InputStream {
        // Every file is opened eagerly by map before any reading starts, and an empty list yields
        // a stream with no data.
        val filesContents = files.map { FileInputStream(it) }
        return SequenceInputStream(Vector(filesContents).elements())
    }
}
