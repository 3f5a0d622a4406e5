package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Counter
import com.codahale.metrics.ExponentiallyDecayingReservoir
import com.codahale.metrics.Gauge
import com.codahale.metrics.Histogram
import com.codahale.metrics.Meter
import com.codahale.metrics.Metric
import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.MetricRegistry.MetricSupplier
import com.codahale.metrics.MetricSet
import com.codahale.metrics.Timer
import com.codahale.metrics.jvm.BufferPoolMetricSet
import com.codahale.metrics.jvm.ClassLoadingGaugeSet
import com.codahale.metrics.jvm.JvmAttributeGaugeSet
import com.codahale.metrics.jvm.MemoryUsageGaugeSet
import java.lang.management.ManagementFactory
import java.util.function.Supplier
import javax.inject.Singleton

/**
 * Registry whose metrics carry Prometheus names and labels. Every metric registered through it,
 * directly or through the factory methods, gets the cluster_name label with the value given at
 * construction.
 */
@Singleton
class AerospikeMetricRegistry(
    private val clusterName: String,
) : MetricRegistry() {

    companion object {
        /**
         * Label name appended to every metric by splitLabels.
         */
        const val CLUSTER_NAME_LABEL_NAME = "cluster_name"
    }

    /**
     * clusterName is a constructor property, so it is already set when these registrations call
     * splitLabels.
     */
    init {
        register("jvm.attribute", JvmAttributeGaugeSet())
        register("jvm.buffers", BufferPoolMetricSet(ManagementFactory.getPlatformMBeanServer()))
        register("jvm.classloader", ClassLoadingGaugeSet())
        register("jvm.files", FileDescriptorGaugeSet())
        // These sets take the registry itself, so the registry is passed out before construction
        // has finished.
        register("jvm.gc", GarbageCollectorMetricSet(metricName = "jvm.gc", metricRegistry = this))
        register("jvm.memory", MemoryUsageGaugeSet())
        register("jvm.threads", ThreadStatesGaugeSet(metricName = "jvm.threads", metricRegistry = this))
        register("jvm.os", OperatingSystemGaugeSet())
    }


    @Suppress("UNCHECKED_CAST")
    override fun <T : Metric?> register(name: String, metric: T): T {
        // A metric that is already an AerospikeMetric keeps its own labels and settings; it is not
        // wrapped a second time.
        val metric1 = if (metric is AerospikeMetric) {
            metric
        } else {
            // Plain metrics get no labels of their own, only cluster_name. Their log level is
            // DEBUG, unlike the INFO default of the factory methods below.
            val (prometheusLabelsNames, prometheusLabelsValues) = splitLabels(emptyList())
            val logLevel = Level.DEBUG
            when (metric) {
                is Gauge<*> -> AerospikeGauge(true, name, prometheusLabelsNames, prometheusLabelsValues, logLevel, metric)
                is Counter -> AerospikeCounter(true, name, prometheusLabelsNames, prometheusLabelsValues, logLevel, metric)
                is Histogram -> AerospikeHistogram(true, name, prometheusLabelsNames, prometheusLabelsValues, logLevel, metric)
                is Meter -> AerospikeMeter(true, name, prometheusLabelsNames, prometheusLabelsValues, logLevel, metric)
                is Timer -> AerospikeTimer(true, name, prometheusLabelsNames, prometheusLabelsValues, logLevel, metric)
                is MetricSet -> metric
                else -> throw Exception("unknown metric type ${metric!!.javaClass}")
            }
        }
        // Returns the wrapper, not the argument, when the metric was wrapped, so callers must use
        // the returned object. A MetricSet is handed to the base registry as is, which registers
        // each member through this method under "prefix.member", so members are wrapped one by
        // one.
        return super.register(name, metric1 as T)
    }

    /**
     * Goes through the named overload so that the export flag, labels and INFO log level take
     * their defaults, and the Prometheus name equals the registry name.
     */
    override fun counter(name: String): Counter = counter(name, prometheusMetricName = name)

    /*
     * Create a new counter metric.
     *
     * @param name The name of the metric.
     * @param exportedByManageService Whether the metric is exported by the manage service.
     * @param prometheusMetricName The name of the metric in Prometheus. The name must conform to the Prometheus naming
     *     conventions.
     * @param prometheusLabels A list of labels to differentiate this particular metric from others with the same
     *     name. Each item in the list is a pair. The first value in the pair is the key, and the second is the value. A
     *     value must be supplied when creating the metric.  For example if the label key is "node_name" then the value
     *     may be "node-1".
     * @param logLevel The log level of the metric.
     * @return A Counter metric.
     */
    fun counter(
        name: String,
        exportedByManageService: Boolean = true,
        prometheusMetricName: String = name,
        prometheusLabels: List<Pair<String, String>> = emptyList(),
        logLevel: Level = Level.INFO,
    ): Counter {
        val (prometheusLabelsNames, prometheusLabelsValues) = splitLabels(prometheusLabels)
        return getMetric(name, { this.counters }) {
            AerospikeCounter(
                exportedByManageService,
                prometheusMetricName,
                prometheusLabelsNames,
                prometheusLabelsValues,
                logLevel,
                Counter(),
            )
        }
    }

    /**
     * Plain Dropwizard gauge calls take the same path with default settings and the registry name
     * as the Prometheus name.
     */
    override fun gauge(name: String, supplier: MetricSupplier<Gauge<Any>>): Gauge<*> =
        gauge(name, prometheusMetricName = name, supplier = supplier)

    /*
     * Create a new gauge metric.
     *
     * @param name The name of the metric.
     * @param exportedByManageService Whether the metric is exported by the manage service.
     * @param prometheusMetricName The name of the metric in Prometheus. The name must conform to the Prometheus naming
     *     conventions.
     * @param prometheusLabels A list of labels to differentiate this particular metric from others with the same
     *     name. Each item in the list is a pair. The first value in the pair is the key, and the second is the value. A
     *     value must be supplied when creating the metric.  For example if the label key is "node_name" then the value
     *     may be "node-1".
     * @param logLevel The log level of the metric.
     * @param supplier A function that can create the gauge metric.
     * @return An Aerospike Gauge metric that wraps the gauge created by supplier.
     */
    fun <T> gauge(
        name: String,
        exportedByManageService: Boolean = true,
        prometheusMetricName: String = name,
        prometheusLabels: List<Pair<String, String>> = emptyList(),
        logLevel: Level = Level.INFO,
        supplier: MetricSupplier<Gauge<T>>,
    ): Gauge<*> {
        val (prometheusLabelsNames, prometheusLabelsValues) = splitLabels(prometheusLabels)
        return getMetric(name, { this.gauges }) {
            AerospikeGauge(
                exportedByManageService,
                prometheusMetricName,
                prometheusLabelsNames,
                prometheusLabelsValues,
                logLevel,
                supplier.newMetric(),
            )
        }
    }

    override fun histogram(name: String): Histogram {
        // Same default reservoir as the four-argument overload's default supplier, so both entry
        // points create equivalent histograms.
        return histogram(
            name,
            MetricSupplier { Histogram(ExponentiallyDecayingReservoir()) },
        )
    }

    override fun histogram(name: String, supplier: MetricSupplier<Histogram>): Histogram =
        histogram(name, supplier, prometheusMetricName = name)

    /*
     * Create a new histogram metric.
     *
     * @param supplier A function that can create the new histogram metric.
     * @param exportedByManageService Whether the metric is exported by the manage service.
     * @param prometheusMetricName The name of the metric in Prometheus. The name must conform to the Prometheus naming
     *     conventions.
     * @param prometheusLabels A list of labels to differentiate this particular metric from others with the same
     *     name. Each item in the list is a pair. The first value in the pair is the key, and the second is the value. A
     *     value must be supplied when creating the metric.  For example if the label key is "node_name" then the value
     *     may be "node-1".
     */
    fun histogram(
        name: String,
        supplier: MetricSupplier<Histogram> =
            MetricSupplier { Histogram(ExponentiallyDecayingReservoir()) },
        exportedByManageService: Boolean = true,
        prometheusMetricName: String = name,
        prometheusLabels: List<Pair<String, String>> = emptyList(),
        logLevel: Level = Level.INFO,
    ): Histogram {
        val (prometheusLabelsNames, prometheusLabelsValues) = splitLabels(prometheusLabels)
        return getMetric(name, { this.histograms }) {
            AerospikeHistogram(
                exportedByManageService,
                prometheusMetricName,
                prometheusLabelsNames,
                prometheusLabelsValues,
                logLevel,
                delegate = supplier.newMetric(),
            )
        }
    }

    override fun meter(name: String): Meter {
        return meter(
            name,
            MetricSupplier { Meter() },
        )
    }

    override fun meter(name: String, supplier: MetricSupplier<Meter>): Meter =
        meter(name, supplier, prometheusMetricName = name)

    /*
     * Create a new meter metric.
     *
     * @param supplier A function that can create the new meter metric.
     * @param exportedByManageService Whether the metric is exported by the manage service.
     * @param prometheusMetricName The name of the metric in Prometheus. The name must conform to the Prometheus naming
     *     conventions.
     * @param prometheusLabels A list of labels to differentiate this particular metric from others with the same
     *     name. Each item in the list is a pair. The first value in the pair is the key, and the second is the value. A
     *     value must be supplied when creating the metric.  For example if the label key is "node_name" then the value
     *     may be "node-1".
     */
    fun meter(
        name: String,
        supplier: MetricSupplier<Meter>,
        exportedByManageService: Boolean = true,
        prometheusMetricName: String = name,
        prometheusLabels: List<Pair<String, String>> = emptyList(),
        logLevel: Level = Level.INFO,
    ): Meter {
        val (prometheusLabelsNames, prometheusLabelsValues) = splitLabels(prometheusLabels)
        return getMetric(name, { this.meters }) {
            AerospikeMeter(
                exportedByManageService,
                prometheusMetricName,
                prometheusLabelsNames,
                prometheusLabelsValues,
                logLevel,
                supplier.newMetric(),
            )
        }
    }

    override fun timer(name: String): Timer {
        return timer(
            name,
            MetricSupplier { Timer() },
        )
    }

    override fun timer(name: String, supplier: MetricSupplier<Timer>): Timer =
        timer(name, supplier, prometheusMetricName = name)

    /*
     * Create a new timer metric.
     *
     * @param supplier A function that can create the new timer metric.
     * @param exportedByMetricService Whether the metric is exported by the metric service.
     * @param prometheusMetricName The name of the metric in Prometheus. The name must conform to the Prometheus naming
     *     conventions.
     * @param prometheusLabels A list of labels to differentiate this particular metric from others with the same
     *     name. Each item in the list is a pair. The first value in the pair is the key, and the second is the value. A
     *     value must be supplied when creating the metric.  For example if the label key is "node_name" then the value
     *     may be "node-1".
     */
    fun timer(
        name: String,
        supplier: MetricSupplier<Timer> = MetricSupplier { Timer() },
        exportedByMetricService: Boolean = true,
        prometheusMetricName: String = name,
        prometheusLabels: List<Pair<String, String>> = emptyList(),
        logLevel: Level = Level.INFO,
    ): Timer {
        val (prometheusLabelsNames, prometheusLabelsValues) = splitLabels(prometheusLabels)
        return getMetric(name, { this.timers }) {
            AerospikeTimer(
                exportedByMetricService,
                prometheusMetricName,
                prometheusLabelsNames,
                prometheusLabelsValues,
                logLevel,
                supplier.newMetric(),
            )
        }
    }

    private fun <T : Metric> getMetric(name: String, metricsProvider: () -> Map<String, T>, supplier: Supplier<T>): T {
        // register throws an IllegalArgumentException when another thread
        // registered the same name in the meantime, so look the metric up
        // again after a short pause.
        repeat(5) {
            // If the name is already taken by a metric of another type, the typed map never
            // contains it. Every attempt then fails in register, and the loop ends in the
            // AssertionError after about 50 ms of sleeps.
            try {
                // The supplier runs only when no metric of this type is stored under the name. For
                // an existing name, the labels, Prometheus name, export flag and log level passed
                // by a later caller are ignored.
                return metricsProvider().getOrElse(name) { register(name, supplier.get()) }
            } catch (e: IllegalArgumentException) {
                Thread.sleep(10)
            }
        }
        // Reached only after all five attempts threw IllegalArgumentException.
        throw AssertionError("could not create metric $name")
    }

    /**
     * Names and values are parallel lists of equal length, and cluster_name is always last. For
     * example, [("node_name", "node-1")] gives names [node_name, cluster_name] and values [node-1,
     * clusterName]. An empty list gives only the cluster_name pair.
     */
    private fun splitLabels(labels: List<Pair<String, String>>): Pair<List<String>, List<String>> {
        val prometheusLabelsNames = labels.map { it.first }.toMutableList()
        val prometheusLabelsValues = labels.map { it.second }.toMutableList()
        prometheusLabelsNames.add(CLUSTER_NAME_LABEL_NAME)
        prometheusLabelsValues.add(clusterName)
        return Pair(prometheusLabelsNames, prometheusLabelsValues)
    }
}
