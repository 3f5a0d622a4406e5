/*
 * Keeps a Dropwizard MetricRegistry in which each registered metric is an Aerospike wrapper
 * carrying Prometheus label names and values, a log level and, for factory-made metrics, a ticker
 * priority, with a cluster_name label always appended last. Metrics come in through register or
 * through the counter, gauge, histogram, meter and timer get-or-create methods, which go through
 * getMetric and end in register. register adds the wrapper to the inner registry first and then to
 * one of five name-keyed sorted maps by type. Readers filter those maps through the get methods,
 * and remove clears a name from all of them and from the inner registry.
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
import java.util.concurrent.ConcurrentSkipListMap
import java.util.function.Supplier

/**
 * clusterName becomes the value of the cluster_name label on every metric wrapped here, through
 * splitLabels.
 */
@Singleton
class AerospikeMetricRegistry(private val clusterName: String) {
    /**
     * The inner registry rejects a second metric under a taken name with IllegalArgumentException,
     * which getMetric treats as a lost race.
     */
    private val metricRegistry = MetricRegistry()

    companion object {
        const val CLUSTER_NAME_LABEL_NAME = "cluster_name"
        // Joins the non-empty parts with dots, so name("jvm", "heap") gives "jvm.heap".
        fun name(name: String, vararg names: String): String = MetricRegistry.name(name, *names)
    }

    /**
     * These per-type maps mirror the inner registry by name, and the skip-list keeps keys sorted
     * while allowing concurrent reads during writes.
     */
    val gauges: ConcurrentSkipListMap<String, Gauge<Any>> = ConcurrentSkipListMap()
    val counters: ConcurrentSkipListMap<String, Counter> = ConcurrentSkipListMap()
    val histograms: ConcurrentSkipListMap<String, Histogram>
        = ConcurrentSkipListMap()
    val meters: ConcurrentSkipListMap<String, Meter>
        = ConcurrentSkipListMap()
    val timers: ConcurrentSkipListMap<String, Timer>
        = ConcurrentSkipListMap()

    fun <T : Metric> register(
        name: String,
        metric: T,
        metricNameToLogLevel: Map<String, Level> = emptyMap(),
    ): T {
        // A metric that is already an AerospikeMetric keeps its own labels and settings.
        val aerospikeMetric = (if (metric is AerospikeMetric) {
            metric
        } else {

                // A foreign metric gets only the cluster label: names ["cluster_name"], values
                // [clusterName].
                val (prometheusLabelsNames, prometheusLabelsValues)
                    = splitLabels(emptyList())

                // Metrics registered this way log at DEBUG unless mapped, while the factory
                // methods below default to INFO.
                val logLevel: Level = metricNameToLogLevel.getOrDefault(name, Level.DEBUG)

                when (metric) {
                    is Gauge<*> -> AerospikeGauge(
                        true, name, prometheusLabelsNames, prometheusLabelsValues, logLevel,
                        metric = metric,
                    )

                    is Counter -> AerospikeCounter(
                        true, name, prometheusLabelsNames, prometheusLabelsValues, logLevel,
                        metric = metric,
                    )

                    is Histogram -> AerospikeHistogram(
                        true, name, prometheusLabelsNames, prometheusLabelsValues, logLevel,
                        metric = metric,
                    )

                    is Meter -> AerospikeMeter(
                        true, name, prometheusLabelsNames, prometheusLabelsValues, logLevel,
                        metric = metric,
                    )

                    is Timer -> AerospikeTimer(
                        true, name, prometheusLabelsNames, prometheusLabelsValues, logLevel,
                        metric = metric,
                    )

                    is MetricSet -> {
                        // A MetricSet is not stored itself; each child is registered under
                        // prefix.key and the set is returned.
                        registerAll(name, metric, metricNameToLogLevel)
                        return metric
                    }

                    else -> {
                        // An unsupported type throws before anything is registered.
                        throw Exception("unknown metric type ${metric.javaClass}")
                    }
                }
        })

        // If the name is taken, this throws and none of the five maps is touched.
        val retMetric = metricRegistry.register(name, aerospikeMetric)

        // The wrapper lands in the map of the first type it matches; with no else branch, a
        // wrapper matching none stays only in the inner registry.
        when (aerospikeMetric) {
            is Gauge<*> -> gauges[name] = aerospikeMetric as Gauge<Any>
            is Counter -> counters[name] = aerospikeMetric
            is Histogram -> histograms[name] = aerospikeMetric
            is Meter -> meters[name] = aerospikeMetric
            is Timer -> timers[name] = aerospikeMetric
        }

        // The caller gets the wrapper back, not the metric passed in, unless that metric was
        // already an AerospikeMetric.
        return retMetric as T
    }

    private fun registerAll(
        prefix: String,
        metrics: MetricSet,
        metricNameToLogLevel: Map<String, Level>,
    ) {
        // Nested sets extend the prefix, so prefix "jvm", set "memory", key "heap" becomes
        // "jvm.memory.heap".
        for ((key, value) in metrics.metrics) {
            if (value is MetricSet) {
                registerAll(name(prefix, key), value, metricNameToLogLevel)
            } else {
                register(name(prefix, key), value, metricNameToLogLevel)
            }
        }
    }

    /**
     * Get-or-create: if a counter of this name exists it is returned and every other argument is
     * ignored.
     */
    fun counter(
        name: String,
        exportedByManageService: Boolean = true,
        prometheusMetricName: String = name,
        prometheusLabels: List<Pair<String, String>> = emptyList(),
        logLevel: Level = Level.INFO,
        tickerPriority: TickerPriority = TickerPriority(prometheusMetricName, 0),
    ): Counter {

        val (prometheusLabelsNames, prometheusLabelsValues)
            = splitLabels(prometheusLabels)

        return getMetric(name,
            { counters },
            {
                AerospikeCounter(
                    exportedByManageService, prometheusMetricName, prometheusLabelsNames,
                    prometheusLabelsValues, logLevel, tickerPriority, Counter(),
                )
            }
        )
    }

    /**
     * The supplier only runs when no gauge of this name exists yet; the labels and level of an
     * existing gauge are kept.
     */
    fun <T> gauge(
        name: String,
        exportedByManageService: Boolean = true,
        prometheusMetricName: String = name,
        prometheusLabels: List<Pair<String, String>> = emptyList(),
        logLevel: Level = Level.INFO,
        tickerPriority: TickerPriority = TickerPriority(prometheusMetricName, 0),
        supplier: MetricSupplier<Gauge<T>>

    ): Gauge<*> {

        val (prometheusLabelsNames, prometheusLabelsValues)
            = splitLabels(prometheusLabels)

        return getMetric<Gauge<*>>(name,
            { gauges },
            {
                val metric: Gauge<*> = supplier.newMetric()
                AerospikeGauge(
                    exportedByManageService, prometheusMetricName, prometheusLabelsNames,
                    prometheusLabelsValues, logLevel, tickerPriority, metric,
                )
            })
    }

    /**
     * By default a new histogram uses an exponentially decaying reservoir.
     */
    fun histogram(
        name: String,
        supplier: MetricSupplier<Histogram> = MetricSupplier {
            Histogram(ExponentiallyDecayingReservoir())
        },
        exportedByManageService: Boolean = true,
        prometheusMetricName: String = name,
        prometheusLabels: List<Pair<String, String>> = emptyList(),
        logLevel: Level = Level.INFO,
        tickerPriority: TickerPriority = TickerPriority(prometheusMetricName, 0),
    ): Histogram {

        val (prometheusLabelsNames, prometheusLabelsValues)
            = splitLabels(prometheusLabels)

        return getMetric(name,
            { histograms },
            {
                val metric = supplier.newMetric()
                AerospikeHistogram(
                    exportedByManageService, prometheusMetricName, prometheusLabelsNames,
                    prometheusLabelsValues, logLevel, tickerPriority, metric,
                )
            }
        )
    }

    /**
     * Unlike the others, a meter has no default supplier.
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

        val (prometheusLabelsNames, prometheusLabelsValues)
            = splitLabels(prometheusLabels)

        return getMetric(name,
            { meters },
            {
                val metric = supplier.newMetric()
                AerospikeMeter(
                    exportedByManageService, prometheusMetricName, prometheusLabelsNames,
                    prometheusLabelsValues, logLevel, tickerPriority, metric,
                )
            }
        )
    }

    /**
     * The supplier is called only when a new timer has to be created.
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

        val (prometheusLabelsNames, prometheusLabelsValues)
            = splitLabels(prometheusLabels)

        return getMetric(name,
            { timers },
            {
                val metric = supplier.newMetric()
                AerospikeTimer(
                    exportedByMetricService, prometheusMetricName, prometheusLabelsNames,
                    prometheusLabelsValues, logLevel, tickerPriority, metric,
                )
            }
        )
    }

    private fun <T: Metric> getMetric(
        name: String,
        metricsProvider: () -> Map<String, T>,
        supplier: Supplier<T>,
    ): T {
        // Each pass looks the name up and returns a hit; otherwise it registers a new metric, and
        // if another thread took the name first, register throws and the next pass finds that
        // metric. The inner registry is filled before the map, so a lookup can miss for a moment
        // and more than one pass may be needed. A name held by a different metric type is never
        // found in this map, so all five passes fail, about 50 ms of sleeps, and end in
        // AssertionError.
        repeat(5) {
            try {
                val gotMetric: T? = metricsProvider()[name]
                if (gotMetric != null) {
                    return gotMetric
                }
                // A new metric is built before registration, so the one made by a thread that
                // loses the race is dropped.
                return register(name, supplier.get())
            } catch (e: IllegalArgumentException) {
                // the name may have been registered in the meantime; retry
                Thread.sleep(10)
            }
        }
        throw AssertionError("could not create metric $name")
    }

    /**
     * For [("topic", "t1")] with clusterName "c" this gives names ["topic", "cluster_name"] and
     * values ["t1", "c"], in caller order with the cluster label last.
     */
    private fun splitLabels(labels: List<Pair<String, String>>)
        : Pair<List<String>, List<String>> {

        val prometheusLabelsNames = labels.map { it.first }.toMutableList()
        val prometheusLabelsValues = labels.map { it.second }.toMutableList()

        prometheusLabelsNames.add(CLUSTER_NAME_LABEL_NAME)
        prometheusLabelsValues.add(clusterName)

        return Pair(prometheusLabelsNames, prometheusLabelsValues)
    }

    fun getGauges(metricFilter: MetricFilter)
        : SortedMap<String, Gauge<Any>> {
        // Returns a new sorted snapshot, so later registrations or removals do not show in it.
        return gauges.filter { metricFilter.matches(it.key, it.value) }.toSortedMap()
    }

    fun getCounters(metricFilter: MetricFilter): SortedMap<String, Counter> {
        return counters.filter { metricFilter.matches(it.key, it.value) }.toSortedMap()
    }

    fun getHistograms(metricFilter: MetricFilter): SortedMap<String, Histogram> {
        return histograms.filter { metricFilter.matches(it.key, it.value) }.toSortedMap()
    }

    fun getTimers(metricFilter: MetricFilter): SortedMap<String, Timer> {
        return timers.filter { metricFilter.matches(it.key, it.value) }.toSortedMap()
    }

    fun getMeters(metricFilter: MetricFilter): SortedMap<String, Meter> {
        return meters.filter { metricFilter.matches(it.key, it.value) }.toSortedMap()
    }

    fun addListener(metricRegistryListener: MetricRegistryListener) {
        // The listener watches the inner registry, so it sees the wrapped metrics that register
        // adds, not the originals.
        metricRegistry.addListener(metricRegistryListener)
    }

    /**
     * The type under this name is not known here, so every map is cleared; an unknown name changes
     * nothing.
     */
    fun remove(name: String) {
        gauges.remove(name)
        counters.remove(name)
        histograms.remove(name)
        meters.remove(name)
        timers.remove(name)

        metricRegistry.remove(name)
    }
}
