/*
 * Keeps one Dropwizard MetricRegistry in which every stored metric has passed through register,
 * which wraps plain library metrics in Aerospike types carrying Prometheus label names and values
 * plus a log level. The typed factories counter, gauge, histogram, meter and timer split the
 * caller's label pairs, always appending a cluster_name label from the constructor argument, then
 * call getMetric. getMetric returns the metric already held under the name or builds a wrapper and
 * registers it, retrying on name clashes. The views, filtered getters, listener hook and removal
 * pass straight through to the inner registry.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Counter
import com.codahale.metrics.ExponentiallyDecayingReservoir
import com.codahale.metrics.Gauge
import com.codahale.metrics.Histogram
import com.codahale.metrics.Meter
import com.codahale.metrics.Metric
import com.codahale.metrics.MetricFilter
import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.MetricRegistry.MetricSupplier
import com.codahale.metrics.MetricRegistryListener
import com.codahale.metrics.MetricSet
import com.codahale.metrics.Timer
import jakarta.inject.Singleton
import java.util.SortedMap
import java.util.function.Supplier

/**
 * A registry for Aerospike metrics.
 *
 * This class is a wrapper around a [MetricRegistry] that adds some Aerospike-specific functionality.
 */
@Singleton
class AerospikeMetricRegistry(private val clusterName: String) {
    /**
     * Private, so the only way in is register, and every metric in it is either wrapped there or
     * was already an AerospikeMetric.
     */
    private val metricRegistry = MetricRegistry()

    /**
     * Unchecked cast so callers can read gauge values as Any without handling a star-projected
     * type.
     */
    val gauges: SortedMap<String, Gauge<Any>>
        get() = metricRegistry.gauges as SortedMap<String, Gauge<Any>>
    val counters: SortedMap<String, Counter>
        get() = metricRegistry.counters
    val histograms: SortedMap<String, Histogram>
        get() = metricRegistry.histograms
    val meters: SortedMap<String, Meter>
        get() = metricRegistry.meters
    val timers: SortedMap<String, Timer>
        get() = metricRegistry.timers

    companion object {
        /**
         * Dot-joins the parts, for example name("a", "b") gives "a.b"; Dropwizard skips null or
         * empty parts.
         */
        fun name(name: String, vararg names: String): String = MetricRegistry.name(name, *names)

        /**
         * Appended by splitLabels as the last label name on every wrapped metric.
         */
        const val CLUSTER_NAME_LABEL_NAME = "cluster_name"
    }

    /**
     * Wraps a plain metric of a known kind and stores it under name; the inner registry throws
     * IllegalArgumentException if the name is taken, which getMetric relies on. The log level is
     * looked up by the full name and defaults to DEBUG, unlike the INFO default of the factories.
     * Use the returned value, since for plain metrics it is what the registry stored, not the
     * argument.
     */
    fun <T : Metric> register(
        name: String,
        metric: T,
        metricNameToLogLevel: Map<String, Level> = emptyMap(),
    ): T {
        val wrappedMetric =
            if (metric !is AerospikeMetric) {
                // Plain metrics get no caller labels, so the lists hold only cluster_name and its
                // value, and the registry name doubles as the Prometheus name.
                val (prometheusLabelsNames, prometheusLabelsValues) = splitLabels(emptyList())
                val logLevel = metricNameToLogLevel.getOrDefault(name, Level.DEBUG)

                when (metric) {
                    is Gauge<*> ->
                        AerospikeGauge(
                            exportedByManageService = true,
                            name,
                            prometheusLabelsNames,
                            prometheusLabelsValues,
                            logLevel,
                            delegate = metric,
                        )
                    is Counter ->
                        AerospikeCounter(
                            exportedByManageService = true,
                            name,
                            prometheusLabelsNames,
                            prometheusLabelsValues,
                            logLevel,
                            delegate = metric,
                        )
                    is Histogram ->
                        AerospikeHistogram(
                            exportedByManageService = true,
                            name,
                            prometheusLabelsNames,
                            prometheusLabelsValues,
                            logLevel,
                            delegate = metric,
                        )
                    is Meter ->
                        AerospikeMeter(
                            exportedByManageService = true,
                            name,
                            prometheusLabelsNames,
                            prometheusLabelsValues,
                            logLevel,
                            delegate = metric,
                        )
                    is Timer ->
                        AerospikeTimer(
                            exportedByManageService = true,
                            name,
                            prometheusLabelsNames,
                            prometheusLabelsValues,
                            logLevel,
                            delegate = metric,
                        )
                    is MetricSet -> {
                        // A MetricSet is never stored itself; each member lands under its own
                        // dotted name, and the set is returned unwrapped.
                        registerAll(name, metric, metricNameToLogLevel)
                        return metric
                    }
                    else -> throw Exception("unknown metric type ${metric.javaClass}")
                }
            } else {
                // Already wrapped, so it is stored as is and metricNameToLogLevel is not
                // consulted.
                metric
            }

        return metricRegistry.register(name, wrappedMetric) as T
    }

    /**
     * Recursively registers all metrics in a metric set.
     *
     * Each metric goes through the register method above so that it gets wrapped with Aerospike logic.
     */
    private fun registerAll(
        prefix: String,
        metrics: MetricSet,
        metricNameToLogLevel: Map<String, Level>,
    ) {
        // For a set "jvm" with a nested set "heap" holding "used", the member is registered as
        // "jvm.heap.used".
        for ((key, value) in metrics.metrics) {
            val name: String = MetricRegistry.name(prefix, key)
            if (value is MetricSet) {
                registerAll(name, value, metricNameToLogLevel)
            } else {
                register(name, value, metricNameToLogLevel)
            }
        }
    }

    /**
     * Get-or-create: if a counter already exists under name, it is returned and every other
     * argument is ignored. tickerPriority defaults to priority 0 under the Prometheus name.
     */
    fun counter(
        name: String,
        exportedByManageService: Boolean = true,
        prometheusMetricName: String = name,
        prometheusLabels: List<Pair<String, String>> = emptyList(),
        logLevel: Level = Level.INFO,
        tickerPriority: TickerPriority = TickerPriority(prometheusMetricName, 0),
    ): Counter {
        val (prometheusLabelsNames, prometheusLabelsValues) = splitLabels(prometheusLabels)

        return getMetric(
            name,
            metricsProvider = { metricRegistry.counters },
            supplier = {
                AerospikeCounter(
                    exportedByManageService,
                    prometheusMetricName,
                    prometheusLabelsNames,
                    prometheusLabelsValues,
                    logLevel,
                    tickerPriority,
                    Counter(),
                )
            },
        )
    }

    /**
     * The supplier runs only when no gauge exists under name; the result is Gauge<*> because an
     * existing gauge may hold a different value type than T.
     */
    fun <T> gauge(
        name: String,
        exportedByManageService: Boolean = true,
        prometheusMetricName: String = name,
        prometheusLabels: List<Pair<String, String>> = emptyList(),
        logLevel: Level = Level.INFO,
        tickerPriority: TickerPriority = TickerPriority(prometheusMetricName, 0),
        supplier: MetricSupplier<Gauge<T>>,
    ): Gauge<*> {
        val (prometheusLabelsNames, prometheusLabelsValues) = splitLabels(prometheusLabels)

        return getMetric(
            name = name,
            metricsProvider = { metricRegistry.gauges },
            supplier = {
                AerospikeGauge(
                    exportedByManageService,
                    prometheusMetricName,
                    prometheusLabelsNames,
                    prometheusLabelsValues,
                    logLevel,
                    tickerPriority,
                    supplier.newMetric(),
                )
            },
        )
    }

    /**
     * The default histogram uses an exponentially decaying reservoir; as with the other factories,
     * the supplier is skipped if the name already exists.
     */
    fun histogram(
        name: String,
        supplier: MetricSupplier<Histogram> = MetricSupplier { Histogram(ExponentiallyDecayingReservoir()) },
        exportedByManageService: Boolean = true,
        prometheusMetricName: String = name,
        prometheusLabels: List<Pair<String, String>> = emptyList(),
        logLevel: Level = Level.INFO,
        tickerPriority: TickerPriority = TickerPriority(prometheusMetricName, 0),
    ): Histogram {
        val (prometheusLabelsNames, prometheusLabelsValues) = splitLabels(prometheusLabels)

        return getMetric(
            name,
            metricsProvider = { metricRegistry.histograms },
            supplier = {
                AerospikeHistogram(
                    exportedByManageService,
                    prometheusMetricName,
                    prometheusLabelsNames,
                    prometheusLabelsValues,
                    logLevel,
                    tickerPriority,
                    supplier.newMetric(),
                )
            },
        )
    }

    /**
     * Unlike histogram and timer, the meter supplier has no default and must be passed.
     */
    fun meter(
        name: String,
        supplier: MetricSupplier<Meter>,
        exportedByManageService: Boolean = true,
        prometheusMetricName: String = name,
        prometheusLabels: List<Pair<String, String>> = emptyList(),
        logLevel: Level = Level.INFO,
        tickerPriority: TickerPriority = TickerPriority(prometheusMetricName, 0),
    ): Meter {
        val (prometheusLabelsNames, prometheusLabelsValues) = splitLabels(prometheusLabels)

        return getMetric(
            name,
            metricsProvider = { metricRegistry.meters },
            supplier = {
                AerospikeMeter(
                    exportedByManageService,
                    prometheusMetricName,
                    prometheusLabelsNames,
                    prometheusLabelsValues,
                    logLevel,
                    tickerPriority,
                    supplier.newMetric(),
                )
            },
        )
    }

    /**
     * This flag is spelled exportedByMetricService here, so callers using named arguments must use
     * that spelling, although it fills the same slot as exportedByManageService in the other
     * factories.
     */
    fun timer(
        name: String,
        supplier: MetricSupplier<Timer> = MetricSupplier { Timer() },
        exportedByMetricService: Boolean = true,
        prometheusMetricName: String = name,
        prometheusLabels: List<Pair<String, String>> = emptyList(),
        logLevel: Level = Level.INFO,
        tickerPriority: TickerPriority = TickerPriority(prometheusMetricName, 0),
    ): Timer {
        val (prometheusLabelsNames, prometheusLabelsValues) = splitLabels(prometheusLabels)

        return getMetric(
            name,
            metricsProvider = { metricRegistry.timers },
            supplier = {
                AerospikeTimer(
                    exportedByMetricService,
                    prometheusMetricName,
                    prometheusLabelsNames,
                    prometheusLabelsValues,
                    logLevel,
                    tickerPriority,
                    supplier.newMetric(),
                )
            },
        )
    }

    /**
     * metricsProvider returns only one kind of metric, so a name held by another kind reads as
     * missing. register then throws IllegalArgumentException on every pass, and after 5 tries
     * about 10 ms apart, roughly 50 ms, the AssertionError below is thrown.
     */
    private fun <T : Metric> getMetric(
        name: String,
        metricsProvider: () -> Map<String, T>,
        supplier: Supplier<T>,
    ): T {
        val maxRetries = 5
        val retryIntervalMs = 10L

        // Retry on IllegalArgumentException, e.g. when the same name got registered concurrently.
        for (i in 0 until maxRetries) {
            try {
                val metrics = metricsProvider.invoke()

                // The inner return exits with the newly registered metric when the lookup misses;
                // otherwise the existing one is returned.
                return metrics[name] ?: return register(name, supplier.get())
            } catch (e: IllegalArgumentException) {
                // After the pause the loop reads the map again, so if another thread won the race,
                // the next pass finds and returns its metric.
                Thread.sleep(retryIntervalMs)
            }
        }

        throw AssertionError("could not create metric " + name)
    }

    /**
     * Keeps the pairs' order and adds cluster_name last, for example [("topic", "t1")] with
     * cluster "c" gives (["topic", "cluster_name"], ["t1", "c"]); an empty list gives just the
     * cluster entry. New mutable lists are built on each call.
     */
    private fun splitLabels(labels: List<Pair<String, String>>): Pair<MutableList<String>, MutableList<String>> {
        val prometheusLabelsNames = labels.map { it.first }.toMutableList()
        val prometheusLabels = labels.map { it.second }.toMutableList()

        prometheusLabelsNames.add(CLUSTER_NAME_LABEL_NAME)
        prometheusLabels.add(clusterName)

        return Pair(prometheusLabelsNames, prometheusLabels)
    }

    /**
     * Same unchecked cast as the gauges property, applied to the filtered map.
     */
    fun getGauges(metricFilter: MetricFilter): SortedMap<String, Gauge<Any>> {
        @Suppress("UNCHECKED_CAST")
        return metricRegistry.getGauges(metricFilter) as SortedMap<String, Gauge<Any>>
    }

    fun getCounters(metricFilter: MetricFilter): SortedMap<String, Counter> {
        return metricRegistry.getCounters(metricFilter)
    }

    fun getHistograms(metricFilter: MetricFilter): SortedMap<String, Histogram> {
        return metricRegistry.getHistograms(metricFilter)
    }

    fun getTimers(metricFilter: MetricFilter): SortedMap<String, Timer> {
        return metricRegistry.getTimers(metricFilter)
    }

    fun getMeters(metricFilter: MetricFilter): SortedMap<String, Meter> {
        return metricRegistry.getMeters(metricFilter)
    }

    /**
     * The listener is attached to the inner registry, so it is told about metrics as stored, that
     * is in wrapped form.
     */
    fun addListener(metricRegistryListener: MetricRegistryListener) {
        metricRegistry.addListener(metricRegistryListener)
    }

    fun remove(name: String) {
        // Removes only the exact name, so removing a MetricSet's prefix leaves its dotted members
        // in place.
        metricRegistry.remove(name)
    }
}
