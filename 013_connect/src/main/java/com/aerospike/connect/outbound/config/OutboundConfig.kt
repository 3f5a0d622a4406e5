/*
 * Resolves the routing, bin transforms and message format that apply to a namespace and optional
 * set, falling back from set to namespace to top-level values, and checks that a whole outbound
 * configuration is usable. Every lookup goes through getConfig, which pairs the namespace entry
 * with its set entry. validate checks the top-level parts first, then requires each namespace, or
 * each listed set, to resolve both a routing and a format, and finally validates each namespace,
 * wrapping its error with the namespace name.
 */
package com.aerospike.connect.outbound.config

import com.aerospike.connect.outbound.converter.BinTransformConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.router.RoutingConfig

interface OutboundConfig {
    val binTransforms: BinTransformConfig?
    val routing: RoutingConfig?
    val messageFormat: OutboundMessageFormatConfig?
    val namespaces: Map<String, OutboundNamespaceConfig>
    val routeType: Class<*>

    /**
     * Example: routing is set only at the top level, and set "s" of namespace "ns" has none.
     * getRouting("ns", "s") finds null on the set and on the namespace, so it returns the
     * top-level routing.
     */
    fun getRouting(namespace: String, set: String? = null): RoutingConfig? {
        val (namespaceConfig, setConfig) = getConfig(namespace, set)

        return setConfig?.routing
            ?: namespaceConfig?.routing
            ?: routing
    }

    fun getBinTransforms(namespace: String, set: String? = null): BinTransformConfig? {
        val (namespaceConfig, setConfig) = getConfig(namespace, set)

        return setConfig?.binTransforms
            ?: namespaceConfig?.binTransforms
            ?: binTransforms
    }

    fun getMessageFormat(namespace: String, set: String? = null): OutboundMessageFormatConfig? {
        val (namespaceConfig, setConfig) = getConfig(namespace, set)

        return setConfig?.messageFormat
            ?: namespaceConfig?.messageFormat
            ?: messageFormat
    }

    /**
     * The order decides which error is reported first: top-level parts, then missing routing, then
     * missing format, then per-namespace problems.
     */
    fun validate() {
        binTransforms?.validate()
        routing?.validate()
        messageFormat?.validate()
        validateRoutingConfigs()
        validateMessageFormatConfigs()
        validateNamespaces()
    }

    /**
     * An empty namespace map passes only when a top-level routing exists.
     */
    private fun validateRoutingConfigs() {
        if (namespaces.isEmpty() && routing == null) {
            throw Exception("namespaces and routing config missing")
        }

        // When a namespace lists sets, only those sets are checked, not the bare namespace.
        // Otherwise the namespace itself must resolve a routing through its own value or the
        // top-level one.
        namespaces.forEach { (namespace, namespaceConfig) ->
            if (namespaceConfig.sets.isNotEmpty()) {
                namespaceConfig.sets.keys.forEach { set ->
                    getRouting(namespace, set) ?:
                    throw Exception("routing config missing for set $set in namespace $namespace")
                }
            } else {
                getRouting(namespace) ?:
                throw Exception("routing config missing for namespace $namespace")
            }
        }
    }

    /**
     * Applies the same rules as validateRoutingConfigs, but to the message format.
     */
    private fun validateMessageFormatConfigs() {
        if (namespaces.isEmpty() && messageFormat == null) {
            throw Exception("namespaces and format config missing")
        }

        namespaces.forEach { (namespace, namespaceConfig) ->
            if (namespaceConfig.sets.isNotEmpty()) {
                namespaceConfig.sets.keys.forEach { set ->
                    getMessageFormat(namespace, set) ?:
                    throw Exception("format config missing for set $set in namespace $namespace")
                }
            } else {
                getMessageFormat(namespace) ?:
                throw Exception("format config missing for namespace $namespace")
            }
        }
    }

    /**
     * Rethrows as a plain Exception that carries only the message text, prefixed with the
     * namespace name.
     */
    private fun validateNamespaces() {
        namespaces.forEach { (namespace, config) ->
            try {
                config.validate()
            } catch (e: Exception) {
                throw Exception("invalid config for namespace $namespace: ${e.message}")
            }
        }
    }

    /**
     * A null set, or a namespace absent from the map, gives a null set entry. An unknown namespace
     * also gives a null namespace entry, so the getters fall through to the top-level values.
     */
    fun getConfig(namespace: String, set: String?):
            Pair<OutboundNamespaceConfig?, OutboundDispatchConfig?> {
        val namespaceConfig = namespaces[namespace]
        val setConfig =
            if (namespaceConfig != null && set != null) {
                namespaceConfig.sets[set]
            } else null

        return Pair(namespaceConfig, setConfig)
    }
}
