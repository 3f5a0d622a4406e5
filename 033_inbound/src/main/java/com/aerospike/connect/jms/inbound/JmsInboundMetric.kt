/*
 * Registers four per-source message counters in the metric registry at construction, and exposes
 * one increment method for each. Three counters track errors, split by a cause label: parsing,
 * conversion and Aerospike handling. The fourth tracks successes. Every counter shares the metric
 * name "message" and a "source" label taken from the source info's string form. They differ only
 * in their status and cause labels, and each gets its own ticker priority, 0 to 3, under one
 * source key. Arbitrary throwables go to a separate error registry rather than to any counter.
 */
package com.aerospike.connect.jms.inbound

import com.aerospike.connect.inbound.config.SourceInfo
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.metrics.TickerPriority
import com.codahale.metrics.Counter

class JmsInboundMetric(
    sourceInfo: SourceInfo,
    metricRegistry: AerospikeMetricRegistry,
    private val errorRegistry: ErrorRegistry
) {
    /**
     * Each counter is assigned exactly once, in init, so these are vals with no initializer.
     */
    private val messageParsingErrors: Counter

    private val messageConversionErrors: Counter

    private val messageHandlingErrors: Counter

    private val successes: Counter

    companion object {
        /**
         * All four counters share this metric name, so the status and cause values below are what
         * tell their series apart and must stay distinct.
         */
        const val PROMETHEUS_METRIC_JMS_MESSAGE_NAME = "message"
        const val PROMETHEUS_METRIC_STATUS_LABEL = "status"
        const val PROMETHEUS_METRIC_ERROR_CAUSE_LABEL = "cause"
        const val PROMETHEUS_METRIC_SUCCESS_VALUE = "success"
        const val PROMETHEUS_METRIC_ERROR_VALUE = "error"
        const val PROMETHEUS_METRIC_PARSE_ERROR_VALUE = "parse-error"
        const val PROMETHEUS_METRIC_CONVERSION_ERROR_VALUE = "conversion-error"
        const val PROMETHEUS_METRIC_HANDLING_ERROR_VALUE = "aerospike-error"
    }

    init {
        // The registry key comes from string interpolation of the source info; if it prints as X,
        // this key is "X-errors-parsing".
        messageParsingErrors = metricRegistry.counter(
            "$sourceInfo-errors-parsing",
            true,
            PROMETHEUS_METRIC_JMS_MESSAGE_NAME,
            listOf(
                PROMETHEUS_METRIC_STATUS_LABEL to PROMETHEUS_METRIC_ERROR_VALUE,
                PROMETHEUS_METRIC_ERROR_CAUSE_LABEL to PROMETHEUS_METRIC_PARSE_ERROR_VALUE,
                "source" to sourceInfo.toString()
            ),
            tickerPriority = TickerPriority("$sourceInfo", 0)
        )
        messageConversionErrors = metricRegistry.counter(
            "$sourceInfo-errors-conversion",
            true,
            PROMETHEUS_METRIC_JMS_MESSAGE_NAME,
            listOf(
                PROMETHEUS_METRIC_STATUS_LABEL to PROMETHEUS_METRIC_ERROR_VALUE,
                PROMETHEUS_METRIC_ERROR_CAUSE_LABEL to PROMETHEUS_METRIC_CONVERSION_ERROR_VALUE,
                "source" to sourceInfo.toString()
            ),
            tickerPriority = TickerPriority("$sourceInfo", 1)
        )
        messageHandlingErrors = metricRegistry.counter(
            "$sourceInfo-errors-aerospike",
            true,
            PROMETHEUS_METRIC_JMS_MESSAGE_NAME,
            listOf(
                PROMETHEUS_METRIC_STATUS_LABEL to PROMETHEUS_METRIC_ERROR_VALUE,
                PROMETHEUS_METRIC_ERROR_CAUSE_LABEL to PROMETHEUS_METRIC_HANDLING_ERROR_VALUE,
                "source" to sourceInfo.toString()
            ),
            tickerPriority = TickerPriority("$sourceInfo", 2)
        )
        // Unlike the error counters, the success counter has no cause label, only the status
        // "success" and the source.
        successes = metricRegistry.counter(
            "$sourceInfo-success",
            true,
            PROMETHEUS_METRIC_JMS_MESSAGE_NAME,
            listOf(
                PROMETHEUS_METRIC_STATUS_LABEL to PROMETHEUS_METRIC_SUCCESS_VALUE,
                "source" to sourceInfo.toString()
            ),
            tickerPriority = TickerPriority("$sourceInfo", 3)
        )
    }

    /**
     * Adds num in one step, so num 5 raises the count by 5. The error methods below each add
     * exactly one per call.
     */
    fun successfullyProcessedMessages(num: Long) {
        successes.inc(num)
    }

    fun messageParsingError() {
        messageParsingErrors.inc()
    }

    fun messageConversionError() {
        messageConversionErrors.inc()
    }

    fun messageHandlingError() {
        messageHandlingErrors.inc()
    }

    /**
     * Updates no counter here. A caller that wants a failure both counted and recorded must also
     * call one of the error methods.
     */
    fun recordError(e: Throwable) {
        errorRegistry.record(e)
    }
}
