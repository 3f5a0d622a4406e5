package com.aerospike.connect.tls.config

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.math.BigInteger
import lombok.Generated

/**
 * Represent a server side TLS configuration
 */
class TlsServerConfig(
    @JsonProperty("ports", required = true) @JsonAlias("port") val ports: List<Int>,
    @JsonProperty("allowed-peer-names") val allowedPeerNames: Set<String>? = null,
    @JsonProperty("mutual-auth") val mutualAuth: Boolean = false,
    @JsonProperty("key-store", required = true) keyStore: KeyStoreConfig? = null,
    @JsonProperty("trust-store")
    @JsonDeserialize(using = TrustStoreConfigDeserializer::class) trustStore: KeyStoreConfig? = null,
    protocols: Set<String> = setOf("TLSv1.2"),
    ciphers: Set<String>? = null,
    @JsonProperty("revoke-certificates") revokeCertificates: List<BigInteger>? = null,
    @JsonProperty("cert-refresh-interval-ms") certRefreshIntervalMs: Long? = null,
) : TlsConfig(keyStore, trustStore, protocols, ciphers, revokeCertificates, certRefreshIntervalMs) {
    //  derived fields
    /**
     * If we need client authentication
     */
    val needClientAuthentication = allowedPeerNames != null && allowedPeerNames.isNotEmpty()

    override fun validate() {
        ports.filter { it <= 0 }.also {
            require(it.isEmpty()) {
                "invalid TLS ports $it"
            }
        }

        val duplicates = ports.groupBy { it }
            .filter { it.value.size > 1 }
            .map { it.key }

        require(duplicates.isEmpty()) {
            "duplicate ports configured $duplicates"
        }

        require(allowedPeerNames == null || allowedPeerNames.isNotEmpty()) {
            "allowed-peers is optional but cannot be an empty list."
        }

        require(allowedPeerNames == null || allowedPeerNames.isEmpty() || mutualAuth) {
            "mutual-auth should be set to true if allowed-peers are configured"
        }

        requireNotNull(keyStore) {
            "key store is required"
        }

        super.validate()
    }

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TlsServerConfig) return false
        if (!super.equals(other)) return false
        if (ports != other.ports) return false
        if (allowedPeerNames != other.allowedPeerNames) return false
        if (mutualAuth != other.mutualAuth) return false
        if (needClientAuthentication != other.needClientAuthentication) return false
        return true
    }

    @Generated
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + ports.hashCode()
        result = 31 * result + (allowedPeerNames?.hashCode() ?: 0)
        result = 31 * result + mutualAuth.hashCode()
        result = 31 * result + needClientAuthentication.hashCode()
        return result
    }
}
