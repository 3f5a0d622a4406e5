package com.aerospike.connect.outbound.config

import com.aerospike.connect.outbound.converter.BinTransformConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.router.RoutingConfig

/**
 * Configuration that controls outbound pipelines. The configuration can be set
 * for namespaces and possibly further segmented by set. Each of the configured
 * components (routing, transforms, format) uses an inheritance system where the
 * next less specific config will be used in the event that a more-specific
 * configuration is null - the namespace config is more specific than the root,
 * and the set config (similarly, given a set exists) will be more specific than that.
 */
interface OutboundConfig {
    /**
     * Transform-wide configuration
     */
    val binTransforms: BinTransformConfig?

    /**
     * Definitions for the outbound message formats
     */
    val messageFormat: OutboundMessageFormatConfig?

    /**
     * Top-level/Inherit record routing definitions
     */
    val routing: RoutingConfig?

    /**
     * Namespace specific configurations
     */
    val namespaces: Map<String, OutboundNamespaceConfig>

    /**
     * The type of the implementation this [OutboundConfig] utilizes to
     * route records.
     * @return The type of the implementation used for routing, must not be null.
     */
    fun routeType(): Class<*>

    /**
     * Retrieve the routing configuration for the given namespace and set.
     */
    fun getRouting(namespace: String, set: String? = null): RoutingConfig? {
        // Both halves are null for an unknown namespace, and the set half is null for an unknown
        // set, so lookups fall back to the next less specific level.
        val (namespaceConfig, setSection) = getConfig(namespace, set)

        // Set -> namespace -> root
        return (setSection?.routing
            ?: namespaceConfig?.routing
            ?: routing)
    }

    /**
     * Retrieve the transform configuration for the given namespace and set.
     */
    fun getBinTransforms(namespace: String, set: String? = null): BinTransformConfig? {
        val (namespaceConfig, setSection) = getConfig(namespace, set)

        return (setSection?.binTransforms
            ?: namespaceConfig?.binTransforms
            ?: binTransforms)
    }

    /**
     * Retrieve the message formatter configuration for the given
     * namespace and set.
     */
    fun getMessageFormat(namespace: String, set: String? = null): OutboundMessageFormatConfig? {
        val (namespaceConfig, setSection) = getConfig(namespace, set)

        return (setSection?.messageFormat
            ?: namespaceConfig?.messageFormat
            ?: messageFormat)
    }

    /**
     * Validate all of the configuration.
     * @throws Exception
     */
    @Throws(Exception::class)
    fun validate() {
        binTransforms?.validate()
        routing?.validate()
        messageFormat?.validate()
        // Each component is checked first, then that every namespace or set resolves one, then
        // each namespace in full. The first failure throws and skips the later checks.
        validateRoutingConfigs()
        validateMessageFormatConfigs()
        validateNamespaces()
    }

    /**
     * Validate that routing configurations are correctly present.
     * Every configured set, or namespace without sets, must resolve a routing
     * configuration to determine the destination for its records.
     * @throws Exception
     */
    private fun validateRoutingConfigs() {
        // With no namespaces the root routing is the only source. With namespaces, the root may be
        // null as long as each set or namespace supplies its own. For example, set "a" in
        // namespace "test" with its own routing passes with no root routing.
        if (namespaces.isEmpty() && routing == null)
            throw Exception("namespaces and routing config missing")

        namespaces.forEach {
            // When a namespace has sets, only the set-level lookups are checked, not the namespace
            // without a set.
            if (it.value.sets.isNotEmpty())
                it.value.sets.forEach { set ->
                    if (getRouting(it.key, set.key) == null)
                        throw Exception("routing config missing for set ${set.key} in namespace ${it.key}")
                }
            else {
                if (getRouting(it.key) == null)
                    throw Exception("routing config missing for namespace ${it.key}")
            }
        }
    }

    /**
     * Validate that message format configurations are correctly present.
     * Every configured set, or namespace without sets, must resolve a
     * message format for its records.
     * @throws Exception
     */
    private fun validateMessageFormatConfigs() {
        // Same rules as routing. Bin transforms have no presence check and may be absent at every
        // level.
        if (namespaces.isEmpty() && messageFormat == null)
            throw Exception("namespaces and format config missing")

        namespaces.forEach {
            if (it.value.sets.isNotEmpty())
                it.value.sets.forEach { set ->
                    if (getMessageFormat(it.key, set.key) == null)
                        throw Exception("format config missing for set ${set.key} in namespace ${it.key}")
                }
            else {
                if (getMessageFormat(it.key) == null)
                    throw Exception("format config missing for namespace ${it.key}")
            }
        }
    }

    /**
     * Do full validation of each namespace.
     * @throws Exception
     */
    private fun validateNamespaces() {
        namespaces.forEach {
            try {
                it.value.validate()
            } catch (e: Exception) {
                // The namespace key is prefixed to the inner message, e.g. "invalid config for
                // namespace test: empty namespace configuration".
                throw Exception("invalid config for namespace ${it.key}: ${e.message}")
            }
        }
    }

    /**
     * Retrieve namespace (and set) level configuration.
     * The returned pair may return a null for both of its arguments in the
     * case that no specific namespace configuration exists. Overriding of default
     * values will be done at the time that configuration is requested.
     */
    private fun getConfig(namespace: String, set: String?): Pair<OutboundNamespaceConfig?, OutboundSetSection?> {
        val namespaceConfig = namespaces[namespace]
        // A set is looked up only under a configured namespace, so any set under an unconfigured
        // namespace resolves to (null, null).
        val setConfig = if (namespaceConfig != null && set != null) namespaceConfig.sets[set] else null

        return Pair(namespaceConfig, setConfig)
    }
}
