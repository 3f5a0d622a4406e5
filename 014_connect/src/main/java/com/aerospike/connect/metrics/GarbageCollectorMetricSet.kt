package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Gauge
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
    private val prefix: String,
    private val aerospikeMetricRegistry: AerospikeMetricRegistry
) : MetricSet {
    private val garbageCollectors: List<GarbageCollectorMXBean> = ArrayList(garbageCollectors)

    override fun getMetrics(): Map<String, Metric> {
        val gauges: MutableMap<String, Metric> = HashMap()
        for (gc in garbageCollectors) {
            val gcName = WHITESPACE.matcher(gc.name).replaceAll("-")

            MetricRegistry.name(prefix, gcName, "count").also {
                val gauge = aerospikeMetricRegistry.gauge(
                    it, true, MetricRegistry.name(prefix, "count"),
                    listOf("gc" to gcName), level = Level.DEBUG
                ) { Gauge { gc.collectionCount } }
                gauges[it] = gauge
            }
            MetricRegistry.name(prefix, gcName, "time").also {
                val gauge = aerospikeMetricRegistry.gauge(
                    it, true, MetricRegistry.name(prefix, "time"),
                    listOf("gc" to gcName), level = Level.DEBUG
                ) { Gauge { gc.collectionTime } }
                gauges[it] = gauge
            }
        }

        return Collections.unmodifiableMap(gauges)
    }

    companion object {
        private val WHITESPACE = Pattern.compile("[\\s]+")
    }
}
