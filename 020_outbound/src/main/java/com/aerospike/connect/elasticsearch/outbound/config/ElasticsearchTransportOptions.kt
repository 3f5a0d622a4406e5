/*
 * Holds extra header and parameter maps for transport calls, and validate rejects any blank key in
 * either map.
 */
package com.aerospike.connect.elasticsearch.outbound.config

data class ElasticsearchTransportOptions(
    val headers: Map<String, String> = emptyMap(),
    val parameters: Map<String, String> = emptyMap()
) {
    fun validate() {
        // Throws IllegalArgumentException for a blank key, whether empty or whitespace-only such
        // as " ", and checks headers before parameters.
        require(headers.keys.none(String::isBlank)) {
            "empty keys are not allowed for headers"
        }
        require(parameters.keys.none(String::isBlank)) {
            "empty keys are not allowed for parameters"
        }
    }
}
