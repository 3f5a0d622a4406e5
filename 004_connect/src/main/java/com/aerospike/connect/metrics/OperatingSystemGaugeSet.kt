/*
 * Exposes process and system CPU load as two gauges that read the operating-system MBean through
 * JMX each time they are sampled. Both gauges share one lookup that fetches a single named
 * attribute. That lookup reports NaN when the attribute is missing or equals -1.0.
 */
package com.aerospike.connect.metrics

import com.codahale.metrics.Gauge
import com.codahale.metrics.Metric
import com.codahale.metrics.MetricSet
import java.lang.management.ManagementFactory
import java.util.HashMap
import javax.management.Attribute
import javax.management.MBeanServer
import javax.management.ObjectName

/**
 * A gauge set containing metrics for process and system CPU loads.
 */
class OperatingSystemGaugeSet @JvmOverloads constructor(
    private val mBeanServer: MBeanServer = ManagementFactory.getPlatformMBeanServer(),
    private val osObjectName: ObjectName = ObjectName.getInstance(ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME)
) : MetricSet {

    /**
     * A fresh map is built on each call, but each gauge queries the MBean only when it is read.
     */
    override fun getMetrics(): Map<String, Metric> {
        val metrics: MutableMap<String, Metric> = HashMap()
        metrics["processCpuLoad"] = Gauge<Double> { this.getProcessCpuLoad() }
        metrics["systemCpuLoad"] = Gauge<Double> { this.getSystemCpuLoad() }
        return metrics
    }

    private fun getProcessCpuLoad(): Double {
        return getCpuLoad(processCpuLoadAttribute)
    }

    private fun getSystemCpuLoad(): Double {
        return getCpuLoad(systemCpuLoadAttribute)
    }

    private fun getCpuLoad(cpuLoadAttribute: Array<String>): Double {
        val attributes = mBeanServer.getAttributes(osObjectName, cpuLoadAttribute)
        // An attribute that cannot be retrieved is left out of the returned list rather than
        // raising an exception, so this check guards the index below.
        if (attributes.isEmpty()) {
            return Double.Companion.NaN
        }
        val value = (attributes[0] as Attribute).value as Double
        return if (value == -1.0) Double.Companion.NaN else value
    }

    companion object {
        /**
         * Each array holds one name, so index 0 is the only possible result.
         */
        private val processCpuLoadAttribute = arrayOf("ProcessCpuLoad")
        private val systemCpuLoadAttribute = arrayOf("SystemCpuLoad")
    }
}
