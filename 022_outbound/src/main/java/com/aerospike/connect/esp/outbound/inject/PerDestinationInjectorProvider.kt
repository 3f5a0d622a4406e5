package com.aerospike.connect.esp.outbound.inject

import com.aerospike.connect.esp.outbound.config.EspOutboundConfig
import com.google.inject.Injector
import javax.inject.Inject
import javax.inject.Provider

/**
 * Used for creating one injector per destination, to help inject separate clients and metrics
 * tied to an endpoint.
 *  Leverage the concept of inheritance, to share other singletons across the entire connector.
 */
class PerDestinationInjectorProvider @Inject constructor(
    private val config: EspOutboundConfig,
    private val parentInjector: Injector,
) : Provider<Map<String, Injector>> {
    /**
     * Builds one child injector per configured destination, keyed by the destination ID. Parent
     * singletons stay shared, and no destinations gives an empty map.
     */
    override fun get(): Map<String, Injector> {
        return config.destinations.map { (key, value) ->
            key to parentInjector.createChildInjector(
                EspOutboundDestinationGuiceModule(key, value, config),
            )
        }.toMap()
    }
}
