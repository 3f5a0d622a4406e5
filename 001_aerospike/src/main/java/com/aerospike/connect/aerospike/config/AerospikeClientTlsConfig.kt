/*
 * Carries the client's TLS settings to the shared TlsConfig base, which holds the key store, trust
 * store, protocols, ciphers, revoked serials and refresh interval. Only loginOnly is kept in this
 * class; it is later copied to TlsPolicy.forLoginOnly.
 */
package com.aerospike.connect.aerospike.config

import com.aerospike.connect.tls.config.KeyStoreConfig
import com.aerospike.connect.tls.config.TlsConfig
import com.aerospike.connect.tls.config.TrustStoreConfigDeserializer
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.math.BigInteger

/**
 * The trust store uses its own deserializer, and protocols default to TLSv1.2 alone. Leaving
 * ciphers or revoked serials null passes null on to the TLS policy.
 */
class AerospikeClientTlsConfig(
    @JsonProperty("key-store") keyStore: KeyStoreConfig? = null,

    @JsonProperty("trust-store")
    @JsonDeserialize(using = TrustStoreConfigDeserializer::class)
    trustStore: KeyStoreConfig? = null,

    protocols: Set<String> = setOf("TLSv1.2"),

    ciphers: Set<String>? = null,

    @JsonProperty("revoke-certificates")
    revokeCertificates: List<BigInteger>? = null,

    @JsonProperty("login-only")
    val loginOnly: Boolean = false,

    @JsonProperty("cert-refresh-interval-ms")
    certRefreshIntervalMs: Long? = null,
) : TlsConfig(keyStore, trustStore, protocols, ciphers, revokeCertificates, certRefreshIntervalMs)
