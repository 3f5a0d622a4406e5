/*
 * Meter wrapper that attaches a Prometheus name and labels, an export flag and a log level to a
 * delegate Meter; every rate, count and mark call is forwarded to the delegate.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Meter

class AerospikeMeter(override val exportedByManageService: Boolean, override val prometheusMetricName: String,
                     override val prometheusLabelsNames: List<String>, override val prometheusLabelsValues: List<String>,
                     override val logLevel: Level,
                    private val delegate: Meter
                    ): Meter(), AerospikeMetric {
    /**
     * Equality, hash and string form come from the delegate rather than from this wrapper.
     */
    override fun equals(other: Any?) = delegate == other
    override fun hashCode() = delegate.hashCode()
    override fun toString() = delegate.toString()
    override fun getCount() = delegate.count
    override fun getFifteenMinuteRate() = delegate.fifteenMinuteRate
    override fun getFiveMinuteRate() = delegate.fiveMinuteRate
    override fun getMeanRate() = delegate.meanRate
    override fun getOneMinuteRate() = delegate.oneMinuteRate
    override fun mark() = delegate.mark()
    override fun mark(n: Long) = delegate.mark(n)
}
