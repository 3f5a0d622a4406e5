/*
 * Turns a registry metric supplier into a plain Supplier of timers that also carry Prometheus
 * export, label and log level settings.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.Timer
import java.util.function.Supplier

/**
 * Wraps the timer created by [supplier] into an [AerospikeTimer].
 */
internal class AerospikeMetricRegistryTimerClosure4(
    private val exportedByMetricService: Boolean,
    private val prometheusMetricName: String,
    private val prometheusLabelsNames: List<String>,
    private val prometheusLabelsValues: List<String>,
    private val logLevel: Level,
    private val supplier: MetricRegistry.MetricSupplier<Timer>,
) : Supplier<Timer> {
    /**
     * Each call asks supplier for a new timer and wraps it. The exportedByMetricService value
     * fills the wrapper's exportedByManageService slot.
     */
    override fun get(): Timer =
        AerospikeTimer(
            exportedByMetricService,
            prometheusMetricName,
            prometheusLabelsNames,
            prometheusLabelsValues,
            logLevel,
            supplier.newMetric(),
        )
}
