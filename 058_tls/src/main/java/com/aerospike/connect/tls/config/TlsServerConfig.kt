package com.aerospike.connect.tls.config

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.math.BigInteger
import lombok.Generated

class TlsServerConfig(
    @JsonProperty(value = "ports", required = true)
    @JsonAlias("port")
    val ports: List<Int>,

    @JsonProperty(value = "allowed-peer-names")
    val allowedPeerNames: Set<String>? = null,

    @JsonProperty(value = "mutual-auth")
    val mutualAuth: Boolean = false,

    @JsonProperty(value = "key-store", required = true)
    keyStore: KeyStoreConfig? = null,

    @JsonProperty(value = "trust-store")
    @JsonDeserialize(`using` = TrustStoreConfigDeserializer::class)
    trustStore: KeyStoreConfig? = null,

    protocols: Set<String> = setOf("TLSv1.2"),
    ciphers: Set<String>? = null,

    @JsonProperty(value = "revoke-certificates")
    revokeCertificates: List<BigInteger>? = null,
) : TlsConfig(keyStore, trustStore, protocols, ciphers, revokeCertificates) {
    val needClientAuthentication: Boolean = (allowedPeerNames != null && allowedPeerNames.isNotEmpty())

    @Throws(Exception::class)
    override fun validate() {
        val invalidPorts = ports.filter { port -> port <= 0 }
        if (invalidPorts.isNotEmpty()) {
            throw IllegalArgumentException("invalid TLS ports $invalidPorts")
        }

        val duplicatePorts = ports.groupBy { it }.filterValues { it.size > 1 }.keys.toList()

        if (duplicatePorts.isNotEmpty()) {
            throw IllegalArgumentException("duplicate ports configured $duplicatePorts")
        }

        if ((allowedPeerNames != null && allowedPeerNames.isEmpty())) {
            throw IllegalArgumentException(
                "allowed-peers is optional but cannot" +
                        " be an empty list."
            )
        }

        if (keyStore == null) {
            throw IllegalArgumentException("key store is required")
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
