/*
 * Counts recorded throwables in an injected metric registry, naming each counter by a message
 * built from the throwable and its deepest cause. A listener tracks how many counters exist so
 * that record can fall back to the exception class name once that count passes the limit. report
 * hands the registry to a caller-supplied reporter and then removes every counter, so each report
 * covers only errors recorded since the previous one. record, report and reset all lock on the
 * registry itself, so no error can be recorded between a report reading the counters and their
 * removal.
 */
package com.aerospike.connect.metrics

import com.codahale.metrics.Counter
import com.codahale.metrics.Gauge
import com.codahale.metrics.Histogram
import com.codahale.metrics.Meter
import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.MetricRegistryListener
import com.codahale.metrics.Timer
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import mu.KLogger
import mu.KotlinLogging

@Singleton
class ErrorRegistry @Inject constructor(
    @Named("com.aerospike.connect.metrics.inject.MetricsGuiceModule.errorRegistry")
    private val errorMetricRegistry: MetricRegistry
) {
    companion object {
        val log: KLogger = KotlinLogging.logger {}
        const val MAX_RECORDED_ERRORS = 100
        const val MAX_COUNTER_NAME_LENGTH = 1024
        const val ERROR_MESSAGE_SEPARATOR = " -> "
    }

    /**
     * Live number of counters in the registry, kept by the listener so record need not scan the
     * registry.
     */
    private val counterCount = AtomicInteger()

    init {
        // Only counter events matter; creation in record raises the count and removal in reset
        // lowers it.
        errorMetricRegistry.addListener(object : MetricRegistryListener {
            override fun onGaugeAdded(name: String?, gauge: Gauge<*>?) {}
            override fun onGaugeRemoved(name: String?) {}
            override fun onCounterAdded(name: String?, counter: Counter?) {
                counterCount.incrementAndGet()
            }

            override fun onCounterRemoved(name: String?) {
                counterCount.decrementAndGet()
            }

            override fun onHistogramAdded(name: String?, histogram: Histogram?) {}
            override fun onHistogramRemoved(name: String?) {}
            override fun onMeterAdded(name: String?, meter: Meter?) {}
            override fun onMeterRemoved(name: String?) {}
            override fun onTimerAdded(name: String?, timer: Timer?) {}
            override fun onTimerRemoved(name: String?) {}
        })
    }

    fun record(e: Throwable) {
        // The full stack trace goes out at error level, but only when debug logging is on.
        if (log.isDebugEnabled) log.error(e) { "Error stack trace" }

        synchronized(errorMetricRegistry) {
            // The limit check uses <=, so with a limit of 100 a message is still used while 100
            // counters exist, allowing up to 101 message-named counters.
            val errorDisplayMessage = getDisplayMessage(e, MAX_COUNTER_NAME_LENGTH)
            // Once too many distinct errors are tracked, group by exception class only.
            val counterName = if (errorDisplayMessage.isNotBlank() && counterCount.get() <= MAX_RECORDED_ERRORS)
                errorDisplayMessage else e.javaClass.name

            // counter returns the existing counter for a repeated name, so identical errors
            // accumulate on one counter.
            errorMetricRegistry.counter(counterName).inc()
        }
    }

    fun report(reporter: (MetricRegistry) -> Unit) {
        synchronized(errorMetricRegistry) {
            reporter(errorMetricRegistry)
            reset()
        }
    }

    private fun reset() {
        synchronized(errorMetricRegistry) {
            // Each removal fires onCounterRemoved, bringing counterCount back down as the registry
            // empties.
            errorMetricRegistry.counters.forEach { (name, _) -> errorMetricRegistry.remove(name) }
        }
    }

    /**
     * With a root cause the budget is split: for 1024, the outer message gets 512 characters and
     * the root message 512 minus 4 for the separator, so the result is at most 1024.
     */
    private fun getDisplayMessage(e: Throwable, maxMsgLength: Int): String {
        if (maxMsgLength <= 0)
            return ""

        var messageLength = maxMsgLength
        var rootCause = e.cause
        // The walk starts at e.cause, so a throwable without a cause yields null and e itself is
        // never its own root cause.
        while (rootCause?.cause != null) {
            rootCause = rootCause.cause
        }

        val rootCauseMessage = if (rootCause != null) {
            messageLength /= 2
            getMessage(rootCause).take(messageLength - ERROR_MESSAGE_SEPARATOR.length)
        } else ""

        val errorMessage = getMessage(e).take(messageLength)
        // Without a root cause the outer message is returned alone and may use the whole budget.
        if (rootCauseMessage.isBlank()) return errorMessage

        return "$errorMessage$ERROR_MESSAGE_SEPARATOR$rootCauseMessage"
    }

    private fun getMessage(e: Throwable?): String {
        if (e == null)
            return ""

        // Only the first line of the message is kept, so multi-line messages share one counter
        // name.
        val errorMessage = (e.message ?: "").lines().firstOrNull().orEmpty()

        if (errorMessage.isBlank()) {
            // A missing or blank message falls back to the bare class name, so a non-null
            // throwable never yields a blank string.
            return e.javaClass.name
        }

        return "${e.javaClass.name} - $errorMessage"
    }
}
