package com.aerospike.connect.metrics

import com.codahale.metrics.Counter
import com.codahale.metrics.Gauge
import com.codahale.metrics.Histogram
import com.codahale.metrics.Meter
import com.codahale.metrics.MetricRegistryListener
import com.codahale.metrics.Timer
import java.util.concurrent.atomic.AtomicInteger
import com.aerospike.connect.logging.KLogger
import com.aerospike.connect.logging.KotlinLogging
import jakarta.inject.Inject
import jakarta.inject.Named
import jakarta.inject.Singleton

/**
 * The Error Registry collects errors for monitoring purposes.
 *
 * Internally, all errors are stored as "counters", where the error message is the counter name,
 * and the counter value is the frequency of the error.
 *
 * The Error Counters are deleted after each error report session, to start counters accumulation
 * from scratch.
 *
 * Once more than [MAX_RECORDED_ERRORS] counters exist, new errors are counted by their class name.
 */
@Singleton
class ErrorRegistry
    @Inject
    constructor(
        @Named(value = "com.aerospike.connect.metrics.inject.MetricsGuiceModule.errorRegistry")
        private val errorMetricRegistry: AerospikeMetricRegistry,
    ) {
        // Number of counters now in errorMetricRegistry, kept by the listener below and used to
        // cap distinct error names.
        private val counterCount = AtomicInteger()

        init {
            // Only counter events change the tally, so gauges, meters, histograms and timers in
            // the same registry never count toward the limit.
            errorMetricRegistry.addListener(
                object : MetricRegistryListener {
                    override fun onGaugeAdded(
                        name: String?,
                        gauge: Gauge<*>?,
                    ) {
                    }

                    override fun onGaugeRemoved(name: String?) {}

                    override fun onCounterAdded(
                        name: String?,
                        counter: Counter?,
                    ) {
                        counterCount.incrementAndGet()
                    }

                    override fun onCounterRemoved(name: String?) {
                        counterCount.decrementAndGet()
                    }

                    override fun onHistogramAdded(
                        name: String?,
                        histogram: Histogram?,
                    ) {
                    }

                    override fun onHistogramRemoved(name: String?) {}

                    override fun onMeterAdded(
                        name: String?,
                        meter: Meter?,
                    ) {
                    }

                    override fun onMeterRemoved(name: String?) {}

                    override fun onTimerAdded(
                        name: String?,
                        timer: Timer?,
                    ) {
                    }

                    override fun onTimerRemoved(name: String?) {}
                },
            )
        }

        companion object {
            const val MAX_RECORDED_ERRORS = 100
            const val MAX_COUNTER_NAME_LENGTH = 1024
            val log: KLogger = KotlinLogging.logger {}
            const val ERROR_MESSAGE_SEPARATOR = " -> "
        }

        /**
         * Record occurred error for monitoring.
         */
        fun record(e: Throwable) {
            // error stack trace is logged only when debug logging is enabled
            if (log.isDebugEnabled) {
                // The trace is written at error level, but only when debug is on, so normal runs
                // record counts without stack traces.
                log.error(e) { "Error stack trace" }
            }
            // The lock keeps the limit check and counter creation together, and apart from report
            // and reset.
            synchronized(errorMetricRegistry) {
                val errorDisplayMessage =
                    getDisplayMessage(
                        e = e,
                        maxMsgLength = MAX_COUNTER_NAME_LENGTH,
                    )
                // Use error string representation if it has any content.
                val counterName =
                    if (errorDisplayMessage.isBlank() || counterCount.get() > MAX_RECORDED_ERRORS) {
                        // Blank message or too many recorded errors: count by error class name.
                        e::class.java.name
                    } else {
                        errorDisplayMessage
                    }
                errorMetricRegistry.counter(counterName).inc()
            }
        }

        /**
         * Report current error rates.
         */
        fun report(reporter: (AerospikeMetricRegistry) -> Unit): Unit =
            synchronized(errorMetricRegistry) {
                // The reporter reads the counts before reset, and the lock keeps record from
                // adding between the read and the wipe.
                reporter.invoke(errorMetricRegistry)
                reset()
            }

        /**
         * Delete counters; other metrics are kept.
         */
        private fun reset() {
            synchronized(errorMetricRegistry) {
                // Only counters are removed, the kind the listener tallies, so the limit starts
                // afresh each session.
                errorMetricRegistry.counters.forEach { errorMetricRegistry.remove(it.key) }
            }
        }

        // With a cause, the budget is split. A maxMsgLength of 1024 gives the outer message up to
        // 512 chars and the root cause up to 512 - 4 = 508. Adding the 4-char separator, the total
        // stays within 1024.
        private fun getDisplayMessage(
            e: Throwable,
            maxMsgLength: Int,
        ): String {
            // An empty result makes record fall back to the class name.
            if (maxMsgLength <= 0) {
                return ""
            }
            var messageLength = maxMsgLength
            var rootCause = e.cause
            // Walk to the deepest cause; e itself is never used as its own root.
            while (rootCause?.cause != null) {
                rootCause = rootCause.cause
            }
            // Without a cause the outer message keeps the whole budget and no separator is added.
            val rootCauseMessage =
                if (rootCause != null) {
                    messageLength /= 2
                    getMessage(rootCause).take(n = messageLength.minus(ERROR_MESSAGE_SEPARATOR.length))
                } else {
                    ""
                }
            val errorMessage = getMessage(e).take(n = messageLength)

            return if (rootCauseMessage.isBlank()) {
                errorMessage
            } else {
                errorMessage + ERROR_MESSAGE_SEPARATOR + rootCauseMessage
            }
        }

        private fun getMessage(e: Throwable?): String {
            if (e == null) {
                return ""
            }
            // Only the first line is kept, so the counter name stays on one line. A missing or
            // blank message falls back to the class name alone.
            val errorMessage = e.message?.lines()?.first() ?: ""
            return if (errorMessage.isBlank()) {
                e::class.java.name
            } else {
                "${e::class.java.name} - $errorMessage"
            }
        }
    }
