/*
 * Counter that carries Prometheus export data and a log level alongside a wrapped Counter; each
 * count operation forwards to the delegate, so reads and writes use the delegate's count, not the
 * inherited one.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Counter

class AerospikeCounter(override val exportedByManageService: Boolean, override val prometheusMetricName: String,
                       override val prometheusLabelsNames: List<String>, override val prometheusLabelsValues: List<String>,
                       override val logLevel: Level,
                       val delegate: Counter
                      ): Counter(), AerospikeMetric {
    override fun getCount() = delegate.count
    override fun inc() = delegate.inc()
    override fun inc(n: Long) = delegate.inc(n)
    override fun dec() = delegate.dec()
    override fun dec(n: Long) = delegate.dec(n)
}
