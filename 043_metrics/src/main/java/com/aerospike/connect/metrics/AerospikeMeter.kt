/*
 * Wraps a Dropwizard Meter with the AerospikeMetric settings. Marks, the count, the mean rate and
 * the moving rates all come from the delegate, so these calls never update the wrapper's own
 * inherited meter state.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Meter

internal class AerospikeMeter(
    override val exportedByManageService: Boolean,
    override val prometheusMetricName: String,
    override val prometheusLabelsNames: List<String>,
    override val prometheusLabelsValues: List<String>,
    override val logLevel: Level,
    override val tickerPriority: TickerPriority = TickerPriority(
        prometheusMetricName,
        0
    ),
    private val delegate: Meter
) : Meter(), AerospikeMetric {
    /**
     * Equality, hashing and text form are those of the delegate, not of this wrapper.
     */
    override fun equals(other: Any?): Boolean {
        return delegate == other
    }

    override fun hashCode(): Int {
        return delegate.hashCode()
    }

    override fun toString(): String {
        return delegate.toString()
    }

    override fun getCount(): Long {
        return delegate.count
    }

    override fun getFifteenMinuteRate(): Double {
        return delegate.fifteenMinuteRate
    }

    override fun getFiveMinuteRate(): Double {
        return delegate.fiveMinuteRate
    }

    override fun getMeanRate(): Double {
        return delegate.meanRate
    }

    override fun getOneMinuteRate(): Double {
        return delegate.oneMinuteRate
    }

    /**
     * Marks go only to the delegate, so reading the rates here gives the same figures as reading
     * them on the delegate.
     */
    override fun mark() {
        delegate.mark()
    }

    override fun mark(n: Long) {
        delegate.mark(n)
    }
}
