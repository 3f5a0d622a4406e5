/*
 * Converts the Dropwizard metrics in an AerospikeMetricRegistry that pass the filter into
 * Prometheus metric families, fresh on each collect call. collect walks gauges, counters,
 * histograms, timers and meters in that order. Each per-type converter gets a namespaced name and
 * extra labels from getMetricMetadata, then builds samples through the shared SampleBuilder.
 * Families that come out with the same name are merged by appending samples, so several Dropwizard
 * metrics mapped to one Prometheus name become one family with separate label sets. Histograms and
 * timers share fromSnapshotAndCount, which emits fixed quantiles plus a count.
 */
package com.aerospike.connect.metrics.manage.service

import com.aerospike.connect.metrics.AerospikeMetric
import com.aerospike.connect.metrics.AerospikeMetricFilter
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.codahale.metrics.Counter
import com.codahale.metrics.Gauge
import com.codahale.metrics.Histogram
import com.codahale.metrics.Meter
import com.codahale.metrics.Metric
import com.codahale.metrics.MetricFilter
import com.codahale.metrics.Snapshot
import com.codahale.metrics.Timer
import io.prometheus.client.Collector
import io.prometheus.client.dropwizard.samplebuilder.DefaultSampleBuilder
import io.prometheus.client.dropwizard.samplebuilder.SampleBuilder
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Exports metrics collected in a Dropwizard metric registry
 * to corresponding [Collector]s of Prometheus format.
 */
class PrometheusExports(
    namespace: String,
    private val registry: AerospikeMetricRegistry,
    private val metricFilter: MetricFilter = AerospikeMetricFilter(),
    private val sampleBuilder: SampleBuilder = DefaultSampleBuilder(),
) : Collector(), Collector.Describable {

    /**
     * Lowercased once at construction and used to prefix every exported name, e.g. namespace
     * "MyConnector" and key "requests" give "myconnector_requests".
     */
    private val namespace: String = namespace.lowercase()

    /**
     * Returns the name, extra label names and extra label values, in that order. A plain
     * Dropwizard metric gets namespace_dropwizardName and no extra labels. The two label lists are
     * handed to createSample side by side, so their positions pair each name with its value.
     */
    private fun getMetricMetadata(dropwizardName: String, metric: Metric): Triple<String, List<String>, List<String>> {
        var metricName = "${namespace}_$dropwizardName"
        var additionalLabelNames = listOf<String>()
        var additionalLabelValues = listOf<String>()

        /**
         * An AerospikeMetric replaces the registry key with its own Prometheus name and supplies
         * its own labels, which lets many registry entries share one exported name.
         */
        if (metric is AerospikeMetric) {
            metricName = "${namespace}_${metric.prometheusMetricName}"
            additionalLabelNames = metric.prometheusLabelsNames
            additionalLabelValues = metric.prometheusLabelsValues
        }

        return Triple(metricName, additionalLabelNames, additionalLabelValues)
    }

    private fun fromCounter(dropwizardName: String, counter: Counter): MetricFamilySamples {
        val (metricName, additionalLabelNames, additionalLabelValues) =
            getMetricMetadata(dropwizardName, counter)
        val sample =
            sampleBuilder.createSample(
                metricName,
                "",
                additionalLabelNames,
                additionalLabelValues,
                counter.count.toDouble()
            )
        // The counter is published as Type.GAUGE with no name suffix, and its value is the current
        // count as a double.
        return MetricFamilySamples(sample.name, Type.GAUGE, getHelpMessage(dropwizardName, counter), mutableListOf<MetricFamilySamples.Sample>(sample))
    }

    /**
     * Number values are converted to double and Boolean maps true to 1.0 and false to 0.0. Any
     * other value, including null, is logged at FINE and yields null, which addToMap in collect
     * drops without error.
     */
    private fun fromGauge(dropwizardName: String, gauge: Gauge<*>): MetricFamilySamples? {
        val value =
            when (val o = gauge.value) {
                is Number -> {
                    o.toDouble()
                }

                is Boolean -> {
                    if (o) 1.0 else 0.0
                }

                else -> {
                    LOGGER.log(
                        Level.FINE,
                        String.format("Invalid type for Gauge %s: %s", sanitizeMetricName(dropwizardName), o?.javaClass?.name ?: "null"),
                    )
                    return null
                }
            }

        val (metricName, additionalLabelNames, additionalLabelValues) =
            getMetricMetadata(dropwizardName, gauge)
        val sample =
            sampleBuilder.createSample(
                metricName,
                "",
                additionalLabelNames,
                additionalLabelValues,
                value,
            )
        return MetricFamilySamples(sample.name, Type.GAUGE, getHelpMessage(dropwizardName, gauge), mutableListOf<MetricFamilySamples.Sample>(sample))
    }

    /**
     * Builds one SUMMARY family with six quantile samples (0.5, 0.75, 0.95, 0.98, 0.99, 0.999).
     * Each quantile sample puts a "quantile" label ahead of the extra labels. A last sample uses
     * the "_count" suffix and carries only the extra labels. factor scales every quantile value
     * but not the count.
     */
    private fun fromSnapshotAndCount(
        metricName: String,
        additionalLabelNames: List<String>,
        additionalLabelValues: List<String>,
        snapshot: Snapshot,
        count: Long,
        factor: Double,
        helpMessage: String,
    ): MetricFamilySamples {
        val samples: MutableList<MetricFamilySamples.Sample> =
            mutableListOf<MetricFamilySamples.Sample>(
                sampleBuilder.createSample(
                    metricName,
                    "",
                    listOf("quantile") + additionalLabelNames,
                    listOf("0.5") + additionalLabelValues,
                    snapshot.median * factor,
                ),
                sampleBuilder.createSample(
                    metricName,
                    "",
                    listOf("quantile") + additionalLabelNames,
                    listOf("0.75") + additionalLabelValues,
                    snapshot.get75thPercentile() * factor,
                ),
                sampleBuilder.createSample(
                    metricName,
                    "",
                    listOf("quantile") + additionalLabelNames,
                    listOf("0.95") + additionalLabelValues,
                    snapshot.get95thPercentile() * factor,
                ),
                sampleBuilder.createSample(
                    metricName,
                    "",
                    listOf("quantile") + additionalLabelNames,
                    listOf("0.98") + additionalLabelValues,
                    snapshot.get98thPercentile() * factor,
                ),
                sampleBuilder.createSample(
                    metricName,
                    "",
                    listOf("quantile") + additionalLabelNames,
                    listOf("0.99") + additionalLabelValues,
                    snapshot.get99thPercentile() * factor,
                ),
                sampleBuilder.createSample(
                    metricName,
                    "",
                    listOf("quantile") + additionalLabelNames,
                    listOf("0.999") + additionalLabelValues,
                    snapshot.get999thPercentile() * factor,
                ),
                sampleBuilder.createSample(
                    metricName,
                    "_count",
                    additionalLabelNames,
                    additionalLabelValues,
                    count.toDouble(),
                ),
            )

        // The family is named after the first sample, the median, whose name the builder made with
        // an empty suffix.
        return MetricFamilySamples(samples[0].name, Type.SUMMARY, helpMessage, samples)
    }

    private fun fromHistogram(dropwizardName: String, histogram: Histogram): MetricFamilySamples {
        val (metricName, additionalLabelNames, additionalLabelValues) =
            getMetricMetadata(dropwizardName, histogram)
        return fromSnapshotAndCount(
            metricName,
            additionalLabelNames,
            additionalLabelValues,
            histogram.snapshot,
            histogram.count,
            1.0,
            getHelpMessage(dropwizardName, histogram),
        )
    }

    /**
     * Dropwizard timer snapshots hold nanoseconds. The factor 1/1,000,000,000 turns them into
     * seconds, so a 2,500,000 ns median is exported as 0.0025.
     */
    private fun fromTimer(dropwizardName: String, timer: Timer): MetricFamilySamples {
        val (metricName, additionalLabelNames, additionalLabelValues) =
            getMetricMetadata(dropwizardName, timer)
        return fromSnapshotAndCount(
            metricName,
            additionalLabelNames,
            additionalLabelValues,
            timer.snapshot,
            timer.count,
            1.0 / TimeUnit.SECONDS.toNanos(1L),
            getHelpMessage(dropwizardName, timer),
        )
    }

    /**
     * Only the meter's cumulative count is exported, as a COUNTER with the "_total" suffix. Its
     * rates are not exported.
     */
    private fun fromMeter(dropwizardName: String, meter: Meter): MetricFamilySamples {
        val (metricName, additionalLabelNames, additionalLabelValues) =
            getMetricMetadata(dropwizardName, meter)
        val sample =
            sampleBuilder.createSample(
                metricName,
                "_total",
                additionalLabelNames,
                additionalLabelValues,
                meter.count.toDouble(),
            )
        // The family name is the sample name exactly as the builder produced it, suffix handling
        // included.
        return MetricFamilySamples(sample.name, Type.COUNTER, getHelpMessage(dropwizardName, meter), mutableListOf<MetricFamilySamples.Sample>(sample))
    }

    /**
     * Families are keyed by name in a HashMap, so the order of the returned list is not fixed
     * between calls.
     */
    override fun collect(): MutableList<MetricFamilySamples> {
        val mfSamplesMap: MutableMap<String, MetricFamilySamples> = HashMap()

        // When a name is already present, only the samples are appended. The first family's type
        // and help text are kept, e.g. a gauge and a counter mapped to the same name end up as one
        // GAUGE family holding both samples.
        fun addToMap(newMfSamples: MetricFamilySamples?) {
            if (newMfSamples != null) {
                val currentMfSamples = mfSamplesMap[newMfSamples.name]
                if (currentMfSamples == null) {
                    mfSamplesMap[newMfSamples.name] = newMfSamples
                } else {
                    currentMfSamples.samples.addAll(newMfSamples.samples)
                }
            }
        }

        // The loop order decides which metric type registers a shared name first and so sets its
        // type and help text.
        for ((key, value) in registry.getGauges(metricFilter)) {
            addToMap(fromGauge(key, value))
        }
        for ((key, value) in registry.getCounters(metricFilter)) {
            addToMap(fromCounter(key, value))
        }
        for ((key, value) in registry.getHistograms(metricFilter)) {
            addToMap(fromHistogram(key, value))
        }
        for ((key, value) in registry.getTimers(metricFilter)) {
            addToMap(fromTimer(key, value))
        }
        for ((key, value) in registry.getMeters(metricFilter)) {
            addToMap(fromMeter(key, value))
        }
        return ArrayList(mfSamplesMap.values)
    }

    /**
     * Declares no names up front. The families exist only in what collect returns.
     */
    override fun describe(): MutableList<MetricFamilySamples>  {
        return ArrayList()
    }

    companion object {
        private val LOGGER = Logger.getLogger(PrometheusExports::class.java.name)

        /**
         * The help text records the Dropwizard registry key and the runtime class of the metric.
         */
        private fun getHelpMessage(metricName: String, metric: Metric): String {
            return String.format(
                "Generated from Dropwizard metric import (metric=%s, type=%s)",
                metricName,
                metric.javaClass.name,
            )
        }
    }
}
