/*
 * Builds a count gauge and a time gauge for each garbage-collector bean, labelled with the
 * collector name and the cluster name.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Metric
import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.MetricSet
import java.lang.management.GarbageCollectorMXBean
import java.lang.management.ManagementFactory
import java.util.Collections
import java.util.HashMap
import java.util.regex.Pattern

class GarbageCollectorMetricSet @JvmOverloads constructor(
    garbageCollectors: Collection<GarbageCollectorMXBean>? = ManagementFactory.getGarbageCollectorMXBeans(),
    private val clusterName: String
) : MetricSet {
    /**
     * The collectors are copied once at construction, so getMetrics covers only the beans present
     * then.
     */
    private val garbageCollectors: List<GarbageCollectorMXBean> = ArrayList(garbageCollectors)

    override fun getMetrics(): Map<String, Metric> {
        val gauges: MutableMap<String, Metric> = HashMap()
        for (gc in garbageCollectors) {
            // Each whitespace run becomes one hyphen, so "G1 Young Generation" yields keys
            // "G1-Young-Generation.count" and "G1-Young-Generation.time".
            val gcName = WHITESPACE.matcher(gc.name).replaceAll("-")

            // The lambdas read the collector's running totals each time they are evaluated, not
            // once here.
            gauges[MetricRegistry.name(gcName, "count")] = AerospikeGauge(
                true, "jvm.gc.count", listOf("gc", "cluster_name"), listOf(gcName, clusterName), Level.DEBUG
            ) { gc.collectionCount }
            gauges[MetricRegistry.name(gcName, "time")] = AerospikeGauge(
                true, "jvm.gc.time", listOf("gc", "cluster_name"), listOf(gcName, clusterName), Level.DEBUG
            ) { gc.collectionTime }
        }

        // A fresh map is built on each call and returned read-only.
        return Collections.unmodifiableMap(gauges)
    }

    companion object {
        private val WHITESPACE = Pattern.compile("[\\s]+")
    }
}
