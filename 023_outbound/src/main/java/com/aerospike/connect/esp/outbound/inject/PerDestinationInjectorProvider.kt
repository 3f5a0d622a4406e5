/*
 * Turns each configured destination into a child injector of the root injector, keyed by
 * destination id, so every destination sees the root bindings plus its own.
 */
package com.aerospike.connect.esp.outbound.inject

import com.aerospike.connect.esp.outbound.config.EspOutboundConfig
import com.google.inject.Injector

import jakarta.inject.Inject

import javax.inject.Provider

import kotlin.collections.toMap

class PerDestinationInjectorProvider @Inject constructor(
    private val config: EspOutboundConfig,
    private val parentInjector: Injector,
) : Provider<Map<String, Injector>> {
    override fun get(): Map<String, Injector> {
        // Keys come from the destinations map, so they are unique; with no destinations the result
        // is an empty map.
        return config.destinations.map {
            Pair(
                it.key,
                parentInjector.createChildInjector(
                    EspOutboundDestinationGuiceModule(
                        it.key,
                        it.value,
                        config,
                    ),
                ),
            )
        }.toMap()
    }
}
