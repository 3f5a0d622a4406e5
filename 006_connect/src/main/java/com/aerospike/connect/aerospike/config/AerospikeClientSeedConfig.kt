package com.aerospike.connect.aerospike.config

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Per seed configurations, such as port and TLS client name
 */
data class AerospikeClientSeedConfig(
    val port: Int = 3000,
    @JsonProperty("tls-name")
    val tlsName: String? = null
)
