/*
 * Wraps a Dropwizard Timer with the AerospikeMetric settings. Every recording path goes to the
 * delegate: update with a duration, timing a Callable, Runnable or Supplier, or starting a
 * Context. Every read of the count, the rates and the snapshot goes there too, so the recorded
 * data lives only in the delegate.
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
 * The superclass Timer is built with its no-argument constructor, but the overridden methods never
 * use its own meter and histogram.
 */
internal class AerospikeTimer(
    override val exportedByManageService: Boolean,
    override val prometheusMetricName: String,
    override val prometheusLabelsNames: List<String>,
    override val prometheusLabelsValues: List<String>,
    override val logLevel: Level,
    override val tickerPriority: TickerPriority = TickerPriority(
        prometheusMetricName,
        0
    ),
    private val delegate: Timer
) : Timer(), AerospikeMetric {
    /**
     * Equality, hashing and text form follow the delegate.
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

    override fun getSnapshot(): Snapshot {
        return delegate.snapshot
    }

    override fun update(duration: Long, unit: TimeUnit?) {
        delegate.update(duration, unit)
    }

    override fun update(duration: Duration?) {
        delegate.update(duration)
    }

    /**
     * The delegate measures how long the Callable runs and records that time, then passes back the
     * Callable's result unchanged.
     */
    override fun <T : Any?> time(event: Callable<T>?): T {
        return delegate.time(event)
    }

    override fun time(event: Runnable?) {
        delegate.time(event)
    }

    /**
     * The returned Context belongs to the delegate, so calling stop on it records the elapsed time
     * into the delegate timer.
     */
    override fun time(): Context {
        return delegate.time()
    }

    override fun <T : Any?> timeSupplier(event: Supplier<T>?): T {
        return delegate.timeSupplier(event)
    }
}
