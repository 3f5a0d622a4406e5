/*
 * Publishes the JVM process and whole-system CPU load as Dropwizard gauges, read through JMX from
 * the operating system MBean. Each gauge queries the MBean again every time it is sampled, through
 * getCpuLoad. getCpuLoad reports NaN when the reading is absent or unavailable.
 */
package com.aerospike.connect.metrics

import com.codahale.metrics.Gauge
import com.codahale.metrics.Metric
import com.codahale.metrics.MetricSet
import java.lang.management.ManagementFactory
import javax.management.Attribute
import javax.management.MBeanServer
import javax.management.ObjectName

class OperatingSystemGaugeSet @JvmOverloads constructor(
    private val mBeanServer: MBeanServer = ManagementFactory.getPlatformMBeanServer(),
    private val osObjectName: ObjectName = ObjectName.getInstance("java.lang:type=OperatingSystem")
) : MetricSet {

    override fun getMetrics(): Map<String, Metric> {
        val gauges = HashMap<String, Metric>()

        gauges["processCpuLoad"] = Gauge {
            processCpuLoad
        }

        gauges["systemCpuLoad"] = Gauge {
            systemCpuLoad
        }

        return gauges
    }

    private val processCpuLoad
        get() = getCpuLoad(processCpuLoadAttribute)

    private val systemCpuLoad
        get() = getCpuLoad(systemCpuLoadAttribute)

    private fun getCpuLoad(cpuLoadAttribute: Array<String>): Double {
        val attributes = mBeanServer.getAttributes(osObjectName, cpuLoadAttribute)
        // getAttributes leaves out attributes it cannot read, so an empty list means the load
        // could not be fetched.
        if (attributes.isEmpty()) {
            return Double.NaN
        }
        // Each attribute array holds one name, so only the first entry is used.
        val att = attributes.get(0) as Attribute
        val value: Double = att.value as Double
        // A value of -1.0 means the load is not available.
        return if (value == -1.0) {
            Double.NaN
        } else value
    }

    companion object {

        private val processCpuLoadAttribute = arrayOf("ProcessCpuLoad")

        private val systemCpuLoadAttribute = arrayOf("SystemCpuLoad")
    }
}
