/*
 * Top-level dispatch settings with per-namespace settings, plus a lookup returning dispatch
 * configs for a namespace and optional set.
 */
package com.aerospike.connect.outbound.config

interface XdrExchangeProcessingConfig : XdrExchangeDispatchConfig {
    val namespaces: Map<String, XdrExchangeNamespaceConfig>

    fun getXdrExchangeDispatchConfig(namespace: String, set: String? = null): Array<XdrExchangeDispatchConfig>
}
