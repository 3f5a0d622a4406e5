/*
 * Guice module that registers the metric registries and metric settings: one cluster-named
 * registry serves both its own type and plain MetricRegistry, a separate named registry holds
 * error metrics, and the ticker interval is bound as a named int.
 */
package com.aerospike.connect.metrics.inject

import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ConnectionMetricFactory
import com.codahale.metrics.MetricRegistry
import com.google.inject.AbstractModule
import com.google.inject.assistedinject.FactoryModuleBuilder
import com.google.inject.name.Names

class MetricsGuiceModule(
    private val tickerIntervalSeconds: Int,
    private val clusterName: String
) : AbstractModule() {
    override fun configure() {
        val metricRegistry = AerospikeMetricRegistry(clusterName)
        bind(AerospikeMetricRegistry::class.java).toInstance(metricRegistry)
        // Both bindings use the same instance, so injecting either type yields one shared
        // registry.
        bind(MetricRegistry::class.java).toInstance(metricRegistry)
        val errorRegistry = MetricRegistry()
        // Consumers must use this name to get the error registry; an unnamed MetricRegistry
        // injects the main one.
        bind(MetricRegistry::class.java).annotatedWith(Names.named(ERROR_METRICS_REGISTRY_ANNOTATION))
            .toInstance(errorRegistry)
        // This binds the primitive int, so injection points should use a non-null Int with this
        // name.
        bind(Int::class.javaPrimitiveType!!).annotatedWith(
            Names.named(TICKER_INTERVAL_ANNOTATION)
        ).toInstance(tickerIntervalSeconds)
        // Guice generates the factory implementation through assisted injection.
        install(
            FactoryModuleBuilder()
                .build(ConnectionMetricFactory::class.java)
        )
    }

    companion object {
        const val ERROR_METRICS_REGISTRY_ANNOTATION: String =
            "com.aerospike.connect.metrics.inject.MetricsGuiceModule.errorRegistry"
        const val TICKER_INTERVAL_ANNOTATION: String = "com.aerospike.connect.metrics.inject.TickerInterval"
    }
}
