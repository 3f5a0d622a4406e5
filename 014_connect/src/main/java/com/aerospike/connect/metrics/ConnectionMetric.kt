/*
 * Tracks connections with two counters that share one Prometheus name and differ by a status
 * label, plus a meter of creations; callers report each open and each close.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Meter
import com.google.inject.assistedinject.Assisted
import javax.inject.Inject

class ConnectionMetric @Inject constructor(
    @Assisted("name") private val name: String,
    @Assisted("prometheusName") private val prometheusName: String = name,
    @Assisted("prometheusLabels") private val prometheusLabels: List<Pair<String, String>> = listOf(),
    @Assisted("activeConnectionsLogLevel") private val activeConnectionsLogLevel: Level = Level.OFF,
    @Assisted("closedConnectionsLogLevel") private val closedConnectionsLogLevel: Level = Level.OFF,
    metricRegistry: AerospikeMetricRegistry
) {
    /**
     * For the name "http" the counters are registered as "http-active" and "http-closed".
     */
    private val activeCounter = metricRegistry.counter("$name-active",
            prometheusName = prometheusName,
            prometheusLabels = prometheusLabels + listOf("status" to "active"),
            logLevel = activeConnectionsLogLevel)
    private val closedCounter = metricRegistry.counter("$name-closed",
            prometheusName = prometheusName,
            prometheusLabels = prometheusLabels + listOf("status" to "closed"),
            logLevel = closedConnectionsLogLevel)
    /**
     * A meter under the bare name records the creation rate; connectionClosed does not mark it.
     */
    private val connectionRate = metricRegistry.meter(name, { Meter() }, false)

    fun connectionCreated() {
        activeCounter.inc()
        connectionRate.mark()
    }

    /**
     * Example: three connectionCreated calls followed by one connectionClosed leave active at 2,
     * closed at 1 and the meter's count at 3.
     */
    fun connectionClosed() {
        activeCounter.dec()
        closedCounter.inc()
    }
}
