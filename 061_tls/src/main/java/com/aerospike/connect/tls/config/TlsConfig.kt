package com.aerospike.connect.tls.config

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.math.BigInteger
import java.util.Locale
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLServerSocketFactory
import lombok.Generated

open class TlsConfig(
    @JsonProperty("key-store")
    val keyStore: KeyStoreConfig? = null,
    @JsonProperty("trust-store")
    @JsonDeserialize(using = TrustStoreConfigDeserializer::class)
    val trustStore: KeyStoreConfig? = null,
    protocols: Set<String> = setOf("TLSv1.2"),
    ciphers: Set<String>? = null,
    @JsonProperty("revoke-certificates")
    var revokeCertificates: List<BigInteger>? = null,
) {

    val ciphers = ciphers?.map {
        it.matchName(supportedCiphers)
    }?.sorted()

    val protocols = protocols.map {
        it.matchName(supportedProtocols)
    }.sorted()

    // Use the supported spelling of a name when it matches ignoring case.
    private fun String.matchName(supported: List<String>) =
        supported.firstOrNull {
            it.lowercase(Locale.getDefault()) == this.lowercase(Locale.getDefault())
        } ?: this

    private val supportedCiphers: List<String>
        get() =
            (SSLServerSocketFactory.getDefault() as SSLServerSocketFactory)
                .also { ssf ->
                    return ssf.supportedCipherSuites.toList()
                }

    private val supportedProtocols: List<String>
        get() =
            (SSLServerSocketFactory.getDefault() as SSLServerSocketFactory)
                .also { ssf ->
                    return (ssf.createServerSocket() as SSLServerSocket).use { serverSocket ->
                        serverSocket.supportedProtocols.toList()
                    }
                }

    open fun validate() {
        trustStore?.validate()
        keyStore?.validate()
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
            var matched = false
            supportedCiphers.forEach { supportedCipher ->
                if (supportedCipher.lowercase(Locale.getDefault()) == cipher.lowercase(Locale.getDefault())) {
                    matched = true
                }
            }
            if (matched == false) {
                throw Exception("unknown cipher $cipher - should be one of $supportedCiphers")
            }
        }
    }

    private fun validateProtocols() {
        protocols.forEach { protocol ->
            var matched = false
            supportedProtocols.forEach { supportedProtocol ->
                if (supportedProtocol.lowercase(Locale.getDefault()) == protocol.lowercase(Locale.getDefault())) {
                    matched = true
                }
            }
            if (matched == false) {
                throw Exception("unknown protocol $protocol - should be one of $supportedProtocols")
            }
        }
    }

    @Generated
    override fun toString(): String {
        return "TlsConfig(keyStore=$keyStore, trustStore=$trustStore, revokeCertificates=$revokeCertificates, ciphers=$ciphers, protocols=$protocols)"
    }
}
