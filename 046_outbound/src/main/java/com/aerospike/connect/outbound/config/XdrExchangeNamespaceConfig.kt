package com.aerospike.connect.outbound.config

/**
 * A XdrExchangeNamespaceConfig represents the config for a shipping instructions for a single context. The
 * context consists of a namespace and, optionaly, the name of a set.
 */

interface XdrExchangeNamespaceConfig : XdrExchangeDispatchConfig {
    /**
     * Set-level configs within this namespace, keyed by set name.
     */
    val sets: Map<String, XdrExchangeDispatchConfig>
}
