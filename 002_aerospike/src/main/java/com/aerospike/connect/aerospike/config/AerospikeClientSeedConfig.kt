/*
 * Gives a seed host's port, 3000 by default, and optional TLS name.
 */
package com.aerospike.connect.aerospike.config

import com.fasterxml.jackson.annotation.JsonProperty

data class AerospikeClientSeedConfig(
    val port: Int = 3000,
    @JsonProperty("tls-name") val tlsName: String? = null
)
