/*
 * Tracks connections with three registry metrics: an active counter, a closed counter and a rate
 * meter. connectionCreated and connectionClosed are meant to be called once each per connection.
 * For example, three creations and one close leave active at 2, closed at 1 and the meter count at
 * 3.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Counter
import com.codahale.metrics.Meter
import com.google.inject.assistedinject.Assisted
import jakarta.inject.Inject

class ConnectionMetric @Inject constructor(
    @param:Assisted("name") private val name: String,
    @param:Assisted("prometheusName") private val prometheusName: String = name,
    @param:Assisted("prometheusLabels") private val prometheusLabels: List<Pair<String, String>> = listOf(),
    @param:Assisted("activeConnectionsLogLevel") private val activeConnectionsLogLevel: Level = Level.OFF,
    @param:Assisted("closedConnectionsLogLevel") private val closedConnectionsLogLevel: Level = Level.OFF,
    metricRegistry: AerospikeMetricRegistry
) {
    /**
     * Both counters share one Prometheus metric name and differ only by the added status label.
     * Their registry names differ by the -active and -closed suffix.
     */
    private val activeCounter = metricRegistry.counter(
        name = "$name-active",
        prometheusMetricName = this.prometheusName,
        prometheusLabels = prometheusLabels + listOf("status" to "active"),
        logLevel = activeConnectionsLogLevel
    )

    private val closedCounter = metricRegistry.counter(
        name = "$name-closed",
        prometheusMetricName = this.prometheusName,
        prometheusLabels = prometheusLabels + listOf("status" to "closed"),
        logLevel = closedConnectionsLogLevel
    )

    /**
     * The meter is registered under the bare name, with a supplier that builds a plain Meter.
     */
    private val connectionRate = metricRegistry.meter(name, { Meter() }, false)

    fun connectionCreated() {
        activeCounter.inc()
        connectionRate.mark()
    }

    /**
     * The meter is not touched on close, so it counts only openings.
     */
    fun connectionClosed() {
        activeCounter.dec()
        closedCounter.inc()
    }
}
