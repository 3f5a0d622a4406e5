package com.aerospike.connect.tls.config

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.io.File
import java.math.BigInteger
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLServerSocketFactory
import lombok.Generated

/**
 * Represents TLS configuration
 * - for the outgoing client, keyStore may be null
 */

open class TlsConfig(
    @JsonProperty("key-store") val keyStore: KeyStoreConfig? = null,
    @JsonProperty("trust-store")
    @JsonDeserialize(using = TrustStoreConfigDeserializer::class)
    val trustStore: KeyStoreConfig? = null,
    protocols: Set<String> = setOf("TLSv1.2"),
    ciphers: Set<String>? = null,
    @JsonProperty("revoke-certificates") var revokeCertificates: List<BigInteger>? = null,
    @JsonProperty("cert-refresh-interval-ms") val certRefreshIntervalMs: Long? = null,
) {

    val ciphers = ciphers?.map { cipher ->
        supportedCiphers.firstOrNull { it.equals(cipher, ignoreCase = true) } ?: cipher
    }?.sorted()

    val protocols = protocols.map { protocol ->
        supportedProtocols.firstOrNull { it.equals(protocol, ignoreCase = true) } ?: protocol
    }.sorted()

    private val supportedCiphers: List<String>
        get() {
            val ssf = SSLServerSocketFactory.getDefault() as SSLServerSocketFactory
            return listOf(*ssf.supportedCipherSuites)
        }

    private val supportedProtocols: List<String>
        get() {
            val ssf = SSLServerSocketFactory.getDefault() as SSLServerSocketFactory
            (ssf.createServerSocket() as SSLServerSocket).use { socket ->
                return listOf(*socket.supportedProtocols)
            }
        }

    fun getAllConfiguredFiles(): List<File> {
        return buildList {
            trustStore?.let { addAll(it.getAllConfiguredFiles()) }
            keyStore?.let { addAll(it.getAllConfiguredFiles()) }
        }
    }

    @Suppress("TooGenericExceptionThrown")
    open fun validate() {
        if (certRefreshIntervalMs != null && certRefreshIntervalMs <= 0) {
            throw Exception("invalid cert-refresh-interval-ms=$certRefreshIntervalMs, should be > 0")
        }

        try {
            trustStore?.validateAsTrustStore()
        } catch (e: Exception) {
            throw Exception("invalid trust-store - ${e.message}", e)
        }

        try {
            keyStore?.validateAsKeyStore()
        } catch (e: Exception) {
            throw Exception("invalid key-store - ${e.message}", e)
        }

        validateCiphers()
        validateProtocols()
    }

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TlsConfig) return false
        if (keyStore != other.keyStore) return false
        if (trustStore != other.trustStore) return false
        if (revokeCertificates != other.revokeCertificates) return false
        if (ciphers != other.ciphers) return false
        if (protocols != other.protocols) return false
        return true
    }

    @Generated
    override fun hashCode(): Int {
        var result = keyStore?.hashCode() ?: 0
        result = 31 * result + (trustStore?.hashCode() ?: 0)
        result = 31 * result + (revokeCertificates?.hashCode() ?: 0)
        result = 31 * result + (ciphers?.hashCode() ?: 0)
        result = 31 * result + protocols.hashCode()
        return result
    }

    private fun validateCiphers() {
        ciphers?.forEach { cipher ->
            if (supportedCiphers.none { it.equals(cipher, ignoreCase = true) }) {
                @Suppress("TooGenericExceptionThrown")
                throw Exception("unknown cipher $cipher - should be one of $supportedCiphers")
            }
        }
    }

    private fun validateProtocols() {
        protocols.forEach { protocol ->
            if (supportedProtocols.none { it.equals(protocol, ignoreCase = true) }) {
                @Suppress("TooGenericExceptionThrown")
                throw Exception("unknown protocol $protocol - should be one of $supportedProtocols")
            }
        }
    }

    @Generated
    override fun toString(): String {
        return "TlsConfig(keyStore=$keyStore, trustStore=$trustStore, revokeCertificates=$revokeCertificates, " +
            "ciphers=$ciphers, protocols=$protocols, certRefreshIntervalMs=$certRefreshIntervalMs)"
    }
}
