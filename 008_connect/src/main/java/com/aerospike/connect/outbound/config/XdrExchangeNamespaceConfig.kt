/*
 * Adds per-set dispatch settings, keyed by set name, to namespace-level settings.
 */
package com.aerospike.connect.outbound.config

interface XdrExchangeNamespaceConfig : XdrExchangeDispatchConfig {
    val sets: Map<String, XdrExchangeDispatchConfig>
}
