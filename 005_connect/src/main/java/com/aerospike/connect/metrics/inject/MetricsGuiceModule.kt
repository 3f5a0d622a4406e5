/*
 * Sets up Guice bindings for metrics: one main registry, a separate error registry, and the ticker
 * interval in seconds.
 */
package com.aerospike.connect.metrics.inject

import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.codahale.metrics.MetricRegistry
import com.google.inject.AbstractModule
import com.google.inject.name.Names

class MetricsGuiceModule(private val tickerIntervalSeconds: Int) : AbstractModule() {
    override fun configure() {
        // This single instance is bound under both registry types, so injecting either type yields
        // the same registry.
        val metricRegistry: AerospikeMetricRegistry = AerospikeMetricRegistry()
        bind(AerospikeMetricRegistry::class.java).toInstance(metricRegistry)
        bind(MetricRegistry::class.java).toInstance(metricRegistry)
        // A new plain MetricRegistry is bound under the error name, so error metrics stay apart
        // from the main registry.
        bind(MetricRegistry::class.java).annotatedWith(Names.named(ERROR_METRICS_REGISTRY_ANNOTATION))
            .toInstance(MetricRegistry())
        // Kotlin Int maps to primitive int, so injection points need an int with this name.
        bind(Int::class.javaPrimitiveType).annotatedWith(Names.named(TICKER_INTERVAL_ANNOTATION))
            .toInstance(tickerIntervalSeconds)
    }

    companion object {
        const val ERROR_METRICS_REGISTRY_ANNOTATION = "com.aerospike.connect.metrics.inject.MetricsGuiceModule.errorRegistry"
        const val TICKER_INTERVAL_ANNOTATION = "com.aerospike.connect.metrics.inject.TickerInterval"
    }
}
