/*
 * Holds a transformer class, read from the required "class" property, and its parameters, which
 * default to an empty map.
 */
package com.aerospike.connect.outbound.transformer

import com.fasterxml.jackson.annotation.JsonProperty

@Suppress("CanBePrimaryConstructorProperty")
data class CustomOutboundRecordTransformerConfig(
        @Suppress("unused")
        @JsonProperty("class", required = true)
        val transformerClass: Class<out Transformer>,
        val params: Map<String, Any> = mapOf()
) {
    fun validate() {
    }
}
