/*
 * Wraps a Codahale Gauge with AerospikeMetric export metadata, so a gauge can be registered and
 * filtered like other Aerospike metrics.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Gauge

class AerospikeGauge<T>(
    override val exportedByManageService: Boolean,
    override val prometheusMetricName: String,
    override val prometheusLabelsNames: List<String>,
    override val prometheusLabelsValues: List<String>,
    override val logLevel: Level,
    val delegate: Gauge<T>,
) : AerospikeMetric, Gauge<T> {

    /**
     * Reads the delegate on each call, so the wrapped gauge computes every value.
     */
    override fun getValue(): T = delegate.value
}
