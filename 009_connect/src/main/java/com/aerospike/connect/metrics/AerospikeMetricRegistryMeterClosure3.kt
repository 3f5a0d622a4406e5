/*
 * Turns a registry metric supplier into a plain Supplier of meters that also carry Prometheus
 * export, label and log level settings.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Meter
import com.codahale.metrics.MetricRegistry
import java.util.function.Supplier

/**
 * Wraps the meter created by [supplier] into an [AerospikeMeter].
 */
internal class AerospikeMetricRegistryMeterClosure3(
    private val exportedByManageService: Boolean,
    private val prometheusMetricName: String,
    private val prometheusLabelsNames: List<String>,
    private val prometheusLabelsValues: List<String>,
    private val logLevel: Level,
    private val supplier: MetricRegistry.MetricSupplier<Meter>,
) : Supplier<Meter> {
    /**
     * Each call asks supplier for a new meter and wraps it, so two calls give two wrappers around
     * two separate meters. Label names and values are passed unchanged.
     */
    override fun get(): Meter =
        AerospikeMeter(
            exportedByManageService,
            prometheusMetricName,
            prometheusLabelsNames,
            prometheusLabelsValues,
            logLevel,
            supplier.newMetric(),
        )
}
