/*
 * Exposes the process's open and maximum file-descriptor counts as two gauges, read from the
 * operating-system bean each time a gauge is read.
 */
package com.aerospike.connect.metrics

import com.codahale.metrics.Gauge
import com.codahale.metrics.Metric
import com.codahale.metrics.MetricSet
import com.sun.management.UnixOperatingSystemMXBean
import java.lang.management.ManagementFactory
import java.lang.management.OperatingSystemMXBean

class FileDescriptorGaugeSet @JvmOverloads constructor(
    private val os: OperatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean()
) : MetricSet {
    override fun getMetrics(): MutableMap<String, Metric> {
        return mutableMapOf(
            "open" to Gauge { openFiles },
            "max" to Gauge { maxFiles }
        )
    }

    /**
     * Both getters check the bean type on every read and return NaN when the bean is not the Unix
     * variant, so gauges stay registered but report no number.
     */
    private val openFiles: Double
        get() =
            if (os is UnixOperatingSystemMXBean) os.openFileDescriptorCount.toDouble() else Double.NaN

    private val maxFiles: Double
        get() =
            if (os is UnixOperatingSystemMXBean) os.maxFileDescriptorCount.toDouble() else Double.NaN
}
