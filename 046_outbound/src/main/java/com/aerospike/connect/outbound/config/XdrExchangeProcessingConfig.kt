package com.aerospike.connect.outbound.config

/**
 * XdrExchangeProcessingConfig is the configuration for the exchange events and encapsulates
 * the per-namespace configs in [namespaces].
 */
interface XdrExchangeProcessingConfig: XdrExchangeDispatchConfig {
    /**
     * Namespace-level configs, keyed by namespace name.
     */
    val namespaces: Map<String, XdrExchangeNamespaceConfig>

    /**
     * With no set given, the lookup is for the namespace-level context only.
     */
    @Suppress("ktlint:standard:annotation")
    fun getXdrExchangeDispatchConfig(namespace: String, set: String? = null): Array<XdrExchangeDispatchConfig>

}
