/*
 * Holds one namespace's optional bin-transform, routing and format settings plus per-set
 * overrides, and checks them; the set-to-namespace-to-root fallback is resolved by the
 * OutboundConfig getters. validate rejects an empty namespace, then validates each present
 * component and each set.
 */
package com.aerospike.connect.outbound.config

import com.aerospike.connect.outbound.converter.BinTransformConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.router.RoutingConfig
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Configuration for a namespace.
 */
data class OutboundNamespaceConfig(
    @JsonProperty("bin-transforms")
    val binTransforms: BinTransformConfig? = null,

    val routing: RoutingConfig? = null,

    @JsonProperty("format")
    val messageFormat: OutboundMessageFormatConfig? = null,

    val sets: Map<String, OutboundSetSection> = emptyMap(),
) {
    /**
     * Validate the outbound configuration of this namespace.
     * @throws Exception
     */
    fun validate() {
        // A namespace listing only sets passes this check and relies on those sets for its
        // settings.
        if (binTransforms == null
            && routing == null
            && messageFormat == null
            && sets.isEmpty()
        ) {
            throw Exception("empty namespace configuration")
        }

        binTransforms?.validate()
        routing?.validate()
        messageFormat?.validate()

        // Validate set section configuration
        sets.forEach {
            try {
                it.value.validate()
            } catch (e: Exception) {
                // Only the message is kept, so the original stack trace is lost; OutboundConfig
                // prefixes the namespace name.
                throw Exception("invalid configuration for set ${it.key}: ${e.message}")
            }
        }
    }
}
