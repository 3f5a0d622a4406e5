/*
 * Wraps an existing Timer so it can be handled as an AerospikeMetric with export and logging
 * settings. Every recorded value goes to the wrapped timer. The state inherited from the Timer()
 * superclass call is never used by the overridden methods. All counts, rates and snapshots are
 * read from delegate.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Snapshot
import com.codahale.metrics.Timer
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import java.util.function.Supplier

/**
 * Timer that forwards all operations to [delegate] and carries the export settings.
 */
class AerospikeTimer(
    override val exportedByManageService: Boolean,
    override val prometheusMetricName: String,
    override val prometheusLabelsNames: List<String>,
    override val prometheusLabelsValues: List<String>,
    override val logLevel: Level,
    private val delegate: Timer,
) : Timer(),
    AerospikeMetric {
    /**
     * Compares delegate, not this wrapper, with other. hashCode and toString follow the same
     * choice.
     */
    override fun equals(other: Any?): Boolean = delegate == other

    override fun hashCode(): Int = delegate.hashCode()

    override fun toString(): String = delegate.toString()

    override fun getCount(): Long = delegate.count

    override fun getFifteenMinuteRate(): Double = delegate.fifteenMinuteRate

    override fun getFiveMinuteRate(): Double = delegate.fiveMinuteRate

    override fun getMeanRate(): Double = delegate.meanRate

    override fun getOneMinuteRate(): Double = delegate.oneMinuteRate

    override fun getSnapshot(): Snapshot = delegate.snapshot

    override fun update(
        duration: Long,
        unit: TimeUnit?,
    ) = delegate.update(duration, unit)

    override fun update(duration: Duration?) = delegate.update(duration)

    override fun <T : Any?> time(event: Callable<T>?): T = delegate.time(event)

    override fun time(event: Runnable?) = delegate.time(event)

    /**
     * The Context comes from delegate, so stopping it records the elapsed time there.
     */
    override fun time(): Context = delegate.time()

    override fun <T : Any?> timeSupplier(event: Supplier<T>?): T = delegate.timeSupplier(event)
}
