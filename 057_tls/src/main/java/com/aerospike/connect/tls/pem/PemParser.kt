/*
 * Declares how PEM certificate and key files are turned into KeyStore or SSLContext objects. The
 * server variants optionally add trusted certs, and the client variants optionally add a
 * certificate chain and key. Password parameters are nullable, and NO_PASSWORD names that null
 * value for callers.
 */
package com.aerospike.connect.tls.pem

import java.io.File
import java.security.KeyStore
import javax.net.ssl.SSLContext

interface PemParser {
    fun loadKeyStore(
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?,
        keyStorePassword: String?,
    ): KeyStore

    fun loadTrustStore(
        x509CertChainPemFiles: List<File>,
        keyStorePassword: String?,
    ): KeyStore

    /**
     * The server overloads default the key password to null, while the full client overload
     * requires it to be passed explicitly.
     */
    fun createServerSSLContext(
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String? = null,
    ): SSLContext

    fun createServerSSLContext(
        x509TrustedCertsPemFiles: List<File>,
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String? = null,
    ): SSLContext

    fun createClientSSLContext(
        x509TrustedCertsPemFiles: List<File>,
    ): SSLContext

    fun createClientSSLContext(
        x509TrustedCertsPemFiles: List<File>,
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?,
    ): SSLContext

    companion object {
        val NO_PASSWORD: String? = null
    }
}
