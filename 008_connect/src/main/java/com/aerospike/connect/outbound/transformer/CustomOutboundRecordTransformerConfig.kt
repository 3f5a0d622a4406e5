/*
 * Holds the transformer class from the required JSON key "class", plus free-form params that
 * default to an empty map.
 */
package com.aerospike.connect.outbound.transformer

import com.fasterxml.jackson.annotation.JsonProperty

data class CustomOutboundRecordTransformerConfig(
    @JsonProperty("class", required = true) val transformerClass: Class<out Transformer>,
    val params: Map<String, Any?> = mapOf(),
) {
    fun validate() {
    }
}
