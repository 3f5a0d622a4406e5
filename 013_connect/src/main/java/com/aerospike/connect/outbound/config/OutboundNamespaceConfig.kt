/*
 * Adds per-set overrides to a dispatch config. Validation rejects a namespace with nothing
 * configured, checks its own parts, then checks each set, prefixing set errors with the set name.
 */
package com.aerospike.connect.outbound.config

interface OutboundNamespaceConfig: OutboundDispatchConfig {
    val sets: Map<String, OutboundDispatchConfig>

    override fun validate() {
        if (binTransforms == null &&
            routing == null &&
            messageFormat == null && sets.isEmpty()) {
            throw Exception("empty namespace configuration")
        }
        binTransforms?.validate()
        routing?.validate()
        messageFormat?.validate()
        sets.forEach { (name, config) ->
            try {
                config.validate()
            } catch (e: Exception) {
                throw Exception("invalid configuration for set $name: ${e.message}")
            }
        }
    }
}
