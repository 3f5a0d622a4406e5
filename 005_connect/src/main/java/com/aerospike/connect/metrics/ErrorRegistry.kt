/*
 * Counts thrown errors in a shared registry, one counter per class and message, and lets a
 * reporter read them before all counters are cleared; every step locks the registry.
 */
package com.aerospike.connect.metrics

import com.codahale.metrics.MetricRegistry
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

/**
 * Class to handle errors
 */
@Singleton
class ErrorRegistry @Inject constructor(
    @Named("com.aerospike.connect.metrics.inject.MetricsGuiceModule.errorRegistry")
    private val errorMetricRegistry: MetricRegistry
) {
    fun record(e: Throwable) {
        synchronized(errorMetricRegistry) {
            // A java.io.IOException with message "timeout" gives "java.io.IOException - timeout";
            // a null message gives only the class name.
            val name = if (e.message != null) "${e.javaClass.name} - ${e.message}" else e.javaClass.name
            errorMetricRegistry.counter(name).inc()
        }
    }

    fun report(reporter: (MetricRegistry) -> Unit) {
        synchronized(errorMetricRegistry) {
            reporter(errorMetricRegistry)
            reset()
        }
    }

    private fun reset() {
        synchronized(errorMetricRegistry) {
            for (counter in errorMetricRegistry.counters) {
                errorMetricRegistry.remove(counter.key)
            }
        }
    }
}
