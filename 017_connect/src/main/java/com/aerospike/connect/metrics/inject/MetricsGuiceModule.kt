/*
 * Guice module that binds two distinct MetricRegistry instances, one unqualified and one named,
 * plus the ticker interval in seconds as a named Int.
 */
package com.aerospike.connect.metrics.inject

import com.codahale.metrics.MetricRegistry
import com.google.inject.AbstractModule
import com.google.inject.name.Names

class MetricsGuiceModule(private val tickerIntervalSeconds: Int) : AbstractModule() {
    override fun configure() {
        bind(MetricRegistry::class.java)
            .toInstance(MetricRegistry())

        // The name qualifier keeps this key apart from the unqualified binding above; Guice
        // rejects two bindings for the same key.
        bind(MetricRegistry::class.java)
            .annotatedWith(Names.named(ERROR_METRICS_REGISTRY_ANNOTATION))
            .toInstance(MetricRegistry())

        bind(Int::class.java)
            .annotatedWith(Names.named(TICKER_INTERVAL_ANNOTATION))
            .toInstance(tickerIntervalSeconds)
    }

    companion object {
        const val ERROR_METRICS_REGISTRY_ANNOTATION = "com.aerospike.connect.metrics.inject.MetricsGuiceModule.errorRegistry"
        const val TICKER_INTERVAL_ANNOTATION = "com.aerospike.connect.metrics.inject.TickerInterval"
    }
}
