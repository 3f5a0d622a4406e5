package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Counter
import com.codahale.metrics.Meter
import com.google.inject.assistedinject.Assisted
import javax.inject.Inject

/**
 * Metric for active connections.
 * Usage:
 * ```
 * val myMetric = connectionMetricFactory.createConnectionMetric("connection")
 * myMetric.connectionCreated()
 * // something
 * myMetric.connectionClosed()
 * ```
 * The resulting metrics are registered in the given [AerospikeMetricRegistry]:
 * "connection-active" Counter, "connection-closed" Counter and "connection" Meter.
 */
class ConnectionMetric
    @Inject
    constructor(
        @Assisted("name") private val name: String,
        @Assisted("prometheusName") private val prometheusName: String = name,
        @Assisted("prometheusLabels") private val prometheusLabels: List<Pair<String, String>> = listOf(),
        metricRegistry: AerospikeMetricRegistry,
    ) {
        // Active and closed share prometheusName and differ only by the status label, so both are
        // published under one Prometheus name.
        private val activeCounter: Counter =
            metricRegistry.counter(
                name = "$name-active",
                prometheusMetricName = prometheusName,
                prometheusLabels = prometheusLabels + listOf("status" to "active"),
                logLevel = Level.OFF,
            )

        private val closedCounter: Counter =
            metricRegistry.counter(
                name = "$name-closed",
                prometheusMetricName = prometheusName,
                prometheusLabels = prometheusLabels + listOf("status" to "closed"),
                logLevel = Level.OFF,
            )

        // Kept under the bare name and not exported by the manage service; only connectionCreated
        // marks it, so it measures the creation rate.
        private val connectionRate: Meter =
            metricRegistry.meter(
                name = name,
                supplier = ConnectionRateSupplier,
                exportedByManageService = false,
            )

        /**
         * Add to active connections and increase rate.
         */
        fun connectionCreated() {
            activeCounter.inc()
            connectionRate.mark()
        }

        /**
         * Remove from active connections and remember closed connection.
         */
        fun connectionClosed() {
            // Closed only grows. Active drops by one per close, so a close without a matching
            // create drives it below zero.
            activeCounter.dec()
            closedCounter.inc()
        }
    }
