/*
 * Extends the codec metric registry so that every counter, gauge, histogram, meter and timer it
 * hands out is wrapped in the registry's own metric type. That type carries an export flag, a
 * Prometheus metric name, label names and values, and a log level. Each standard factory call
 * forwards to a fuller overload with defaults filled in. That overload builds the label lists with
 * the cluster name appended and passes getMetric a live view of the matching typed map plus a
 * constructor. getMetric returns the metric already held under the name, or registers a new one,
 * retrying when registration clashes.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Counter
import com.codahale.metrics.ExponentiallyDecayingReservoir
import com.codahale.metrics.Gauge
import com.codahale.metrics.Histogram
import com.codahale.metrics.Meter
import com.codahale.metrics.Metric
import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.Timer
import java.util.function.Supplier
import javax.inject.Singleton

@Singleton
class AerospikeMetricRegistry(private val clusterName: String) : MetricRegistry() {

    companion object {
        /**
         * This label name is appended after the caller's labels on every metric, with the
         * constructor's cluster name as its value.
         */
        const val CLUSTER_NAME_LABEL_NAME = "cluster_name"
    }

    /**
     * Uses the defaults of every overload: exported, Prometheus name equal to the registry name,
     * only the cluster label, and INFO level.
     */
    override fun counter(name: String): Counter {
        return counter(name, true, name, listOf(), Level.INFO)
    }

    fun counter(
        name: String,
        exportedByManageService: Boolean = true,
        prometheusMetricName: String = name,
        prometheusLabels: List<Pair<String, String>> = listOf(),
        logLevel: Level = Level.INFO
    ): Counter {
        // For example, labels [("topic","a")] become names [topic, cluster_name] and values [a,
        // clusterName].
        val (prometheusLabelsNames, prometheusLabelsValues) = splitLabels(prometheusLabels)
        // If a counter with this name already exists, it is returned unchanged and the export
        // flag, name, labels and level passed here are ignored.
        return getMetric(name,
            { counters },
            { AerospikeCounter(exportedByManageService, prometheusMetricName, prometheusLabelsNames,
                    prometheusLabelsValues, logLevel
                ) }
        )
    }

    override fun gauge(name: String, supplier: MetricRegistry.MetricSupplier<Gauge<Any>>): Gauge<*> {
        return gauge(name, supplier, true, name, listOf(), Level.INFO)
    }

    fun <T: Any> gauge(
        name: String,
        supplier: MetricRegistry.MetricSupplier<Gauge<T>>,
        exportedByManageService: Boolean = true,
        prometheusMetricName: String = name,
        prometheusLabels: List<Pair<String, String>> = listOf(),
        logLevel: Level = Level.INFO
    ): Gauge<*> {
        val (prometheusLabelsNames, prometheusLabelsValues) = splitLabels(prometheusLabels)
        // supplier.newMetric() runs inside the lambda, so the caller's gauge is only built when a
        // new metric must be registered.
        return getMetric(name,
            { gauges },
            { AerospikeGauge(exportedByManageService, prometheusMetricName, prometheusLabelsNames,
                    prometheusLabelsValues, logLevel, supplier.newMetric()
                ) }
        )
    }

    override fun histogram(name: String): Histogram {
        // Supplies the same exponentially decaying reservoir histogram as the fuller overload's
        // default.
        return histogram(name, MetricRegistry.MetricSupplier { Histogram(ExponentiallyDecayingReservoir()) })
    }

    override fun histogram(name: String, supplier: MetricRegistry.MetricSupplier<Histogram>): Histogram {
        return histogram(name, supplier, true, name, listOf(), Level.INFO)
    }

    fun histogram(
        name: String,
        supplier: MetricRegistry.MetricSupplier<Histogram> = MetricRegistry.MetricSupplier { Histogram(ExponentiallyDecayingReservoir()) },
        exportedByManageService: Boolean = true,
        prometheusMetricName: String = name,
        prometheusLabels: List<Pair<String, String>> = listOf(),
        logLevel: Level = Level.INFO
    ): Histogram {
        val (prometheusLabelsNames, prometheusLabelsValues) = splitLabels(prometheusLabels)
        return getMetric(
            name,
            { histograms },
            { AerospikeHistogram(
                exportedByManageService,
                prometheusMetricName,
                prometheusLabelsNames,
                prometheusLabelsValues,
                logLevel,
                supplier.newMetric()
            ) }
        )
    }

    override fun meter(name: String): Meter {
        return meter(name, AerospikeMetricRegistryMeterClosure)
    }

    override fun meter(name: String, supplier: MetricRegistry.MetricSupplier<Meter>): Meter {
        return meter(name, supplier, true, name, listOf(), Level.INFO)
    }

    fun meter(
        name: String,
        supplier: MetricRegistry.MetricSupplier<Meter>,
        exportedByManageService: Boolean = true,
        prometheusMetricName: String = name,
        prometheusLabels: List<Pair<String, String>> = listOf(),
        logLevel: Level = Level.INFO
    ): Meter {
        val (prometheusLabelsNames, prometheusLabelsValues) = splitLabels(prometheusLabels)
        return getMetric(
            name,
            { meters },
            AerospikeMetricRegistryMeterClosure3(
                exportedByManageService,
                prometheusMetricName,
                prometheusLabelsNames,
                prometheusLabelsValues,
                logLevel,
                supplier
            )
        )
    }

    override fun timer(name: String): Timer {
        return timer(name, AerospikeMetricRegistryTimerClosure)
    }

    override fun timer(name: String, supplier: MetricRegistry.MetricSupplier<Timer>): Timer {
        return timer(name, supplier, true, name, listOf(), Level.INFO)
    }

    fun timer(
        name: String,
        supplier: MetricRegistry.MetricSupplier<Timer> = AerospikeMetricRegistryTimerClosure2,
        exportedByMetricService: Boolean = true,
        prometheusMetricName: String = name,
        prometheusLabels: List<Pair<String, String>> = listOf(),
        logLevel: Level = Level.INFO
    ): Timer {
        val (prometheusLabelsNames, prometheusLabelsValues) = splitLabels(prometheusLabels)
        // The flag is named exportedByMetricService here but fills the same first slot that the
        // other factories call exportedByManageService.
        return getMetric(
            name,
            { timers },
            AerospikeMetricRegistryTimerClosure4(
                exportedByMetricService,
                prometheusMetricName,
                prometheusLabelsNames,
                prometheusLabelsValues,
                logLevel,
                supplier
            ),
        )
    }

    /**
     * Re-reads the typed map on each of at most five attempts. Registration throws
     * IllegalArgumentException when the name is already taken, for instance by another thread
     * registering it first. After a 10 ms sleep, the next lookup finds that metric. If a metric of
     * a different type holds the name, it never shows up in this typed map, so every attempt
     * fails.
     */
    private fun <T : Metric> getMetric(
        name: String, metricsProvider: () -> Map<String, T>, supplier: Supplier<T>): T {

        for (attempt in 0 until 5) {
            try {
                val metricsToSearch = metricsProvider()
                // supplier.get() builds a fresh metric on every attempt that finds the name
                // absent.
                return metricsToSearch[name] ?: register(name, supplier.get())
            } catch (e: IllegalArgumentException) {
                // Ignore registration race condition and try again.
                Thread.sleep(10)
            }
        }
        // Reached only after five failed attempts, about 50 ms of sleeping. Being an Error, it
        // passes through handlers that catch only Exception.
        throw AssertionError("could not create metric $name")
    }

    /**
     * Keeps the caller's label order, so names and values stay index-aligned. An empty list still
     * yields one-element lists holding only the cluster label.
     */
    private fun splitLabels(labels: List<Pair<String, String>>): Pair<MutableList<String>, MutableList<String>> {
        val prometheusLabelsNames = labels.map { it.first }.toMutableList()
        val prometheusLabelsValues = labels.map { it.second }.toMutableList()
        prometheusLabelsNames.add(CLUSTER_NAME_LABEL_NAME)
        prometheusLabelsValues.add(clusterName)
        return Pair(prometheusLabelsNames, prometheusLabelsValues)
    }

}
