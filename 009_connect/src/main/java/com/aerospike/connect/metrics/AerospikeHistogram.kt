/*
 * Adapts an existing Histogram into one that carries AerospikeMetric metadata. Counts, snapshots
 * and updates all go to the delegate.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Histogram
import com.codahale.metrics.Snapshot

/**
 * The superclass gets a null reservoir. The overrides below never touch it, since each reading and
 * update goes to delegate.
 */
class AerospikeHistogram(
    override val exportedByManageService: Boolean,
    override val prometheusMetricName: String,
    override val prometheusLabelsNames: List<String>,
    override val prometheusLabelsValues: List<String>,
    override val logLevel: Level,
    private val delegate: Histogram,
) : Histogram(null), AerospikeMetric {

    override fun getCount(): Long = delegate.count

    override fun getSnapshot(): Snapshot = delegate.snapshot

    override fun update(value: Int) {
        delegate.update(value)
    }

    override fun update(value: Long) {
        delegate.update(value)
    }

    /**
     * The result is delegate's equality with other, so the metadata fields play no part in it.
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

}
