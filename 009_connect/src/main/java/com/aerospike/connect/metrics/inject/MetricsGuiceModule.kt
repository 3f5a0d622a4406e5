package com.aerospike.connect.metrics.inject

import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ConnectionMetricFactory
import com.codahale.metrics.MetricRegistry
import com.google.inject.AbstractModule
import com.google.inject.assistedinject.FactoryModuleBuilder
import com.google.inject.name.Names

/**
 * Class that configures Guice injection of various measurements classes.
 *
 * @constructor Constructs a module with the provided arguments.
 * @param tickerIntervalSeconds The ticker interval in seconds.
 * @param clusterName The name of the cluster that is being metered.
 */
class MetricsGuiceModule(
    private val tickerIntervalSeconds: Int, private val clusterName: String

) : AbstractModule() {
    companion object {
        /**
         * Annotation ID for binding the error metric registry.
         */
        final const val ERROR_METRICS_REGISTRY_ANNOTATION = "com.aerospike.connect.metrics.inject" +
                ".MetricsGuiceModule.errorRegistry"

        /**
         * Annotation for binding tickerIntervalSeconds.
         */
        final const val TICKER_INTERVAL_ANNOTATION = "com.aerospike.connect.metrics.inject" +
                ".TickerInterval"
    }

    override fun configure() {
        val aerospikeMetricRegistry = AerospikeMetricRegistry(clusterName)
        bind(AerospikeMetricRegistry::class.java).toInstance(aerospikeMetricRegistry)
        // Both bindings share one instance, so an unqualified MetricRegistry injection is the same
        // cluster registry as AerospikeMetricRegistry.
        bind(MetricRegistry::class.java).toInstance(aerospikeMetricRegistry)
        val errorsMetricRegistry = MetricRegistry()
        // The error registry is a separate instance, reachable only through this name; an
        // unannotated MetricRegistry injection gets the cluster registry instead.
        bind(MetricRegistry::class.java)
            .annotatedWith(Names.named(ERROR_METRICS_REGISTRY_ANNOTATION))
            .toInstance(errorsMetricRegistry)
        bind(Int::class.javaPrimitiveType)
            .annotatedWith(Names.named(TICKER_INTERVAL_ANNOTATION))
            .toInstance(tickerIntervalSeconds)
        // Guice generates the ConnectionMetricFactory implementation, filling non-assisted
        // dependencies from the bindings above.
        install(FactoryModuleBuilder().build(ConnectionMetricFactory::class.java))
    }
}
