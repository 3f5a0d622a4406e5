/*
 * Builds JDK SSLContext objects for the server and client sides of TLS from PEM certificate and
 * private key files, using Netty's SslContextBuilder; the key store and trust store loaders do not
 * build anything. Each public overload forwards to one of two private builders and passes null for
 * the parts the caller left out. Both builders give the configured builder to toSSLContext, which
 * forces the JDK provider and unwraps the underlying SSLContext. Before they reach the builder,
 * lists of PEM files are joined into a single stream by concatFiles.
 */
package com.aerospike.connect.tls

import io.netty.handler.ssl.JdkSslContext
import io.netty.handler.ssl.SslContext
import io.netty.handler.ssl.SslContextBuilder
import io.netty.handler.ssl.SslProvider
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.SequenceInputStream
import java.security.KeyStore
import java.util.Vector
import javax.net.ssl.SSLContext

class NettyPemParser : PemParser {

    /**
     * Both store loaders always throw UnsupportedOperationException, so callers of this
     * implementation can only get SSLContext objects from it.
     */
    override fun loadKeyStore(
            x509CertChainPemFiles: List<File>, privateKeyPemFile: File, privateKeyPemFilePassword: String?,
            keyStorePassword: String?
    ): KeyStore {
        throw UnsupportedOperationException("loading key store not supported.")
    }

    override fun loadTrustStore(x509CertChainPemFiles: List<File>, keyStorePassword: String?): KeyStore {
        throw UnsupportedOperationException("loading trust store not supported.")
    }


    override fun createServerSSLContext(x509CertChainPemFiles: List<File>, privateKeyPemFile: File,
                                        privateKeyPemFilePassword: String?): SSLContext {
        return createServerSSLContextInternal(null, x509CertChainPemFiles, privateKeyPemFile, privateKeyPemFilePassword)
    }

    override fun createServerSSLContext(x509TrustedCertsPemFiles: List<File>, x509CertChainPemFiles: List<File>,
                                        privateKeyPemFile: File,
                                        privateKeyPemFilePassword: String?): SSLContext {
        return createServerSSLContextInternal(x509TrustedCertsPemFiles, x509CertChainPemFiles, privateKeyPemFile,
                privateKeyPemFilePassword)
    }

    /**
     * A trust manager is set only when trusted certs are given, so the one-list server overload,
     * which passes null, configures none on the builder. The private key FileInputStream is opened
     * immediately, so a missing key file fails before any certificate is read.
     */
    private fun createServerSSLContextInternal(x509TrustedCertsPemFiles: List<File>?, x509CertChainPemFiles: List<File>,
                                               privateKeyPemFile: File, privateKeyPemFilePassword: String?):
            SSLContext {
        SslContextBuilder.forServer(concatFiles(x509CertChainPemFiles), FileInputStream(privateKeyPemFile),
                privateKeyPemFilePassword)
                .also {
                    if (x509TrustedCertsPemFiles != null) {
                        it.trustManager(concatFiles(x509TrustedCertsPemFiles))
                    }
                }
                .run {
                    return toSSLContext(this)
                }
    }

    override fun createClientSSLContext(x509TrustedCertsPemFiles: List<File>): SSLContext {
        return createClientSSLContextInternal(x509TrustedCertsPemFiles, null, null, null)
    }

    override fun createClientSSLContext(x509TrustedCertsPemFiles: List<File>,
                                        x509CertChainPemFiles: List<File>,
                                        privateKeyPemFile: File,
                                        privateKeyPemFilePassword: String?): SSLContext {
        return createClientSSLContextInternal(x509TrustedCertsPemFiles, x509CertChainPemFiles, privateKeyPemFile, privateKeyPemFilePassword)
    }

    private fun createClientSSLContextInternal(x509TrustedCertsPemFiles: List<File>,
                                               x509CertChainPemFiles: List<File>?,
                                               privateKeyPemFile: File?,
                                               privateKeyPemFilePassword: String?): SSLContext {

        val builder: SslContextBuilder = SslContextBuilder.forClient()
            // for the client the certs are used for validating the server cert so they are given as parameter to
            // trustManager
            .trustManager(concatFiles(x509TrustedCertsPemFiles))

        // This branch is entered when either value is non-null, and the checks then demand both,
        // so passing only one fails with IllegalArgumentException. When both are null, no key
        // manager is set and the client presents no certificate of its own.
        if (x509CertChainPemFiles != null || privateKeyPemFile != null) {
            // mutual TLS, given both the cert and key files.
            require(x509CertChainPemFiles != null) { "x509CertChainPemFiles cannot be null when privateKeyPemFile is specified" }
            requireNotNull(privateKeyPemFile) { "privateKeyPemFile cannot be null when x509CertChainPemFiles is specified" }

            builder.keyManager(concatFiles(x509CertChainPemFiles), FileInputStream(privateKeyPemFile),
                privateKeyPemFilePassword)
        }
        return toSSLContext(builder)
    }

    /**
     * Choosing SslProvider.JDK is what lets build() produce a JdkSslContext, whose context() is
     * the javax SSLContext returned here. Any other result type raises
     * UnsupportedOperationException.
     */
    private fun toSSLContext(builder: SslContextBuilder): SSLContext {
        val context: SslContext = builder
                .sslProvider(SslProvider.JDK)
                .build()

        if (context is JdkSslContext) {
            return context.context()
        } else {
            throw UnsupportedOperationException("failed to load SSL Context.")
        }
    }

    /**
     * Every file is opened at once and the files are chained in list order, so two PEM files read
     * as one text with the second file's contents after the first. An empty list gives an empty
     * stream. The Vector supplies the Enumeration that SequenceInputStream needs.
     */
    private fun concatFiles(files: List<File>): InputStream {
        return SequenceInputStream(
            Vector(files.map { pemFile -> FileInputStream(pemFile) }).elements()
        )
    }
}
