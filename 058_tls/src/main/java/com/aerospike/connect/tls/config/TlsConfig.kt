package com.aerospike.connect.tls.config

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.math.BigInteger
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLServerSocketFactory
import lombok.Generated

open class TlsConfig (
    @JsonProperty(value = "key-store")
    val keyStore: KeyStoreConfig? = null,

    @JsonProperty(value = "trust-store")
    @JsonDeserialize(`using` = TrustStoreConfigDeserializer::class)
    val trustStore: KeyStoreConfig? = null,

    protocols: Set<String> = setOf("TLSv1.2"),
    ciphers: Set<String>? = null,

    @JsonProperty(value = "revoke-certificates")
    var revokeCertificates: List<BigInteger>? = null,
) {
    // Use the JVM's spelling of a configured name when it matches case-insensitively.
    val ciphers = ciphers?.map { cipher ->
        (getSupportedCiphers().find { it.equals(cipher, ignoreCase = true) } ?: cipher)
    }?.sorted()

    val protocols = protocols.map { protocol ->
        (getSupportedProtocols().find { it.equals(protocol, ignoreCase = true) } ?: protocol)
    }.sorted()

    @Throws(Exception::class)
    open fun validate() {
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

    private fun getSupportedCiphers(): List<String> {
        val ssf = SSLServerSocketFactory.getDefault() as SSLServerSocketFactory
        return ssf.supportedCipherSuites.toList()
    }

    private fun getSupportedProtocols(): List<String> {
        val ssf = SSLServerSocketFactory.getDefault() as SSLServerSocketFactory
        (ssf.createServerSocket() as SSLServerSocket).use { serverSocket ->
            return serverSocket.supportedProtocols.toList()
        }
    }

    @Throws(Exception::class)
    private fun validateCiphers() {
        val ciphers = ciphers ?: return
        for (cipher in ciphers) {
            val cipherValidated = getSupportedCiphers().any { it.equals(cipher, ignoreCase = true) }
            if (!cipherValidated) {
                throw Exception(
                    "unknown cipher $cipher - should be one of ${getSupportedCiphers()}"
                )
            }
        }
    }

    @Throws(Exception::class)
    private fun validateProtocols() {
        for (protocol in protocols) {
            val validated = getSupportedProtocols().any { it.equals(protocol, ignoreCase = true) }
            if (!validated) {
                throw Exception(
                    "unknown protocol $protocol - should be one" +
                            " of ${getSupportedProtocols()}"
                )
            }
        }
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

    @Generated
    override fun toString(): String {
        return "TlsConfig(keyStore=$keyStore, trustStore=$trustStore, " +
                "revokeCertificates=$revokeCertificates, ciphers=$ciphers, protocols=$protocols)"
    }

}
