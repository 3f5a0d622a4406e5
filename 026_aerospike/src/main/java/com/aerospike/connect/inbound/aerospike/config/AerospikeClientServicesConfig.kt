/*
 * Holds the ip-map string-to-string map and the use-services-alternate flag, which default to
 * empty and false.
 */
package com.aerospike.connect.inbound.aerospike.config

import com.fasterxml.jackson.annotation.JsonProperty

data class AerospikeClientServicesConfig(
    @JsonProperty("ip-map")
    val ipMap: Map<String, String> = emptyMap(),
    @JsonProperty("use-services-alternate")
    val useServicesAlternate: Boolean = false
) {
    fun validate() {
        // Nothing to validate.
    }
}
