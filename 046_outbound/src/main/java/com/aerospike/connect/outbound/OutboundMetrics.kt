/*
 * Counts and times the stages of handling inbound XDR requests, registering every counter, meter,
 * histogram and timer once in the shared registry at construction. Request handlers call the
 * handle methods to classify each outcome, and take Timer.Context objects from the timer getters
 * around each stage. The outcome counters feed one Prometheus metric told apart by a status label.
 * handleException also records error causes in the error registry, and handleCompletion passes
 * record metadata on to the lag calculator. Skips are logged through one named logger and always
 * count as errors as well.
 */
package com.aerospike.connect.outbound

import ch.qos.logback.classic.Level
import com.aerospike.connect.data.Key
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.handler.ContentHandlerException
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ConnectionMetric
import com.aerospike.connect.metrics.ConnectionMetricFactory
import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.outbound.parser.ParseException
import com.aerospike.connect.outbound.router.SkipRecordException
import com.aerospike.connect.outbound.server.RequestMetadata
import com.codahale.metrics.Counter
import com.codahale.metrics.Histogram
import com.codahale.metrics.Meter
import com.codahale.metrics.Timer
import jakarta.inject.Inject
import jakarta.inject.Singleton

@Singleton
class OutboundMetrics @Inject constructor(
        metricRegistry: AerospikeMetricRegistry,
        private val lagCalculator: LagCalculator,
        private val errorRegistry: ErrorRegistry,
        connectionMetricFactory: ConnectionMetricFactory
) {

    private val successes: Counter
    private val errors: Counter
    private val skipped: Counter
    private val parseError: Counter
    private val orderingError: Meter
    private val xdrConnections: ConnectionMetric

    private val recordPayloadSize: Histogram
    private val responses: Timer
    private val networkRead: Timer
    private val parse: Timer
    private val dispatch: Timer
    private val dispatchAwait: Timer
    private val ackQueue: Timer
    private val recordEncoding: Timer

    init {
        // The four outcome counters below and the ordering meter all export under the Prometheus
        // name requests, each with its own status label value, so they appear as one metric split
        // by status.
        successes = metricRegistry.counter(
            SUCCESSES_COUNTER_NAME,
            prometheusName = PROMETHEUS_METRIC_REQUESTS_NAME,
            prometheusLabels = listOf(Pair(PROMETHEUS_METRIC_STATUS_LABEL, PROMETHEUS_METRIC_SUCCESS_VALUE))
        )
        errors = metricRegistry.counter(
            ERRORS_COUNTER_NAME,
            prometheusName = PROMETHEUS_METRIC_REQUESTS_NAME,
            prometheusLabels = listOf(Pair(PROMETHEUS_METRIC_STATUS_LABEL, PROMETHEUS_METRIC_ERROR_VALUE))
        )
        skipped = metricRegistry.counter(
            REQUESTS_SKIPPED_NAME,
            prometheusName = PROMETHEUS_METRIC_REQUESTS_NAME,
            prometheusLabels = listOf(Pair(PROMETHEUS_METRIC_STATUS_LABEL, PROMETHEUS_METRIC_SKIPPED_VALUE))
        )
        parseError = metricRegistry.counter(
            PARSE_ERROR_NAME,
            prometheusName = PROMETHEUS_METRIC_REQUESTS_NAME,
            prometheusLabels = listOf(Pair(PROMETHEUS_METRIC_STATUS_LABEL, PROMETHEUS_METRIC_PARSE_ERROR_VALUE))
        )
        // A meter rather than a counter, so ordering errors also carry a rate; the lambda supplies
        // the instance to register.
        orderingError = metricRegistry.meter(
            ORDERING_ERROR_NAME,
            { Meter() },
            prometheusName = PROMETHEUS_METRIC_REQUESTS_NAME,
            prometheusLabels = listOf(Pair(PROMETHEUS_METRIC_STATUS_LABEL, PROMETHEUS_METRIC_ORDERING_ERROR_VALUE))
        )
        xdrConnections = connectionMetricFactory.createConnectionMetric(XDR_CONNECTIONS_NAME)
        recordPayloadSize = metricRegistry.histogram(RECORD_PAYLOAD_SIZE_NAME)
        // Only the total request timer is logged at INFO; the per-stage timers below log at DEBUG.
        responses = metricRegistry.timer(REQUESTS_TIMER_NAME, logLevel = Level.INFO)
        networkRead = metricRegistry.timer(NETWORK_READ_TIMER_NAME, logLevel = Level.DEBUG)
        parse = metricRegistry.timer(PARSE_TIMER_NAME, logLevel = Level.DEBUG)
        dispatch = metricRegistry.timer(DISPATCH_TIMER_NAME, logLevel = Level.DEBUG)
        dispatchAwait = metricRegistry.timer(RECORD_DISPATCH_AWAIT_NAME, logLevel = Level.DEBUG)
        ackQueue = metricRegistry.timer(ACK_QUEUE_TIMER_NAME, logLevel = Level.DEBUG)
        // Kept out of Prometheus and logged only at TRACE.
        recordEncoding = metricRegistry.timer(RECORD_LOG_ENCODING_NAME, prometheusEnabled = false, logLevel = Level.TRACE)
    }

    fun handleSuccess() = successes.inc()

    /**
     * Each timer getter starts a new timing; the caller must stop or close the returned context
     * for the elapsed time to be recorded.
     */
    fun getResponseTimer(): Timer.Context = responses.time()

    fun getNetworkRead(): Timer.Context = networkRead.time()

    fun getParsingTimer(): Timer.Context = parse.time()

    fun getDispatchTimer(): Timer.Context = dispatch.time()

    fun getDispatchAwaitTimer(): Timer.Context = dispatchAwait.time()

    fun getAckQueueTimer(): Timer.Context = ackQueue.time()

    fun getRecordEncodingTimer(): Timer.Context = recordEncoding.time()

    fun getXdrConnectionMetric(): ConnectionMetric {
        return this.xdrConnections
    }

    /**
     * Returned as is; nothing in this class updates it, so sizes come only from callers.
     */
    fun getXdrRecordPayloadSizeHistogram(): Histogram {
        return this.recordPayloadSize
    }

    /**
     * Every throwable counts as an error first, so skips raised this way add to both errors and
     * skipped. Content handler and parse failures record their cause, or the exception itself when
     * there is none, and bump parse-error; other failures are only recorded. A skip that is
     * considered successful logs at debug, otherwise it logs a warning with the request metadata.
     */
    fun handleException(ex: Throwable) {
        errors.inc()
        when (ex) {
            is ContentHandlerException,
            is ParseException -> {
                errorRegistry.record(ex.cause ?: ex)
                parseError.inc()
            }
            is SkipRecordException -> {
                if (ex.considerSuccessful) {
                    logSkipped(ex.key)
                } else {
                    logMissingConfigSkip(ex.key, ex.requestMetadata)
                }
                skipped.inc()
            }
            else -> {
                errorRegistry.record(ex.cause ?: ex)
            }
        }
    }

    /**
     * Counts nothing; the metadata goes only to the lag calculator.
     */
    fun handleCompletion(metadata: XdrRecordMetadata) {
        lagCalculator.handleRecord(metadata)
    }

    /**
     * Same accounting as a successful SkipRecordException passed to handleException, logged at
     * debug.
     */
    fun handleSkip(metadata: XdrRecordMetadata) {
        logSkipped(metadata.key)
        errors.inc()
        skipped.inc()
    }

    private fun logSkipped(key: Key?) {
        // A null key prints as unknown.
        skipRecordLog.debug { "skipping record with key : " + (key ?: "unknown") }
    }

    fun handleOrderingError() {
        errors.inc()
        orderingError.mark()
    }

    /**
     * Same counting as handleSkip, but logs a warning with the request metadata instead of a debug
     * line.
     */
    fun handleMissingConfigSkip(metadata: XdrRecordMetadata, requestMetadata: RequestMetadata) {
        logMissingConfigSkip(metadata.key, requestMetadata)
        errors.inc()
        skipped.inc()
    }

    private fun logMissingConfigSkip(key: Key?, requestMetadata: RequestMetadata?) {
        // A null key or null metadata prints as empty text, unlike logSkipped.
        skipRecordLog.warn { "skipping record ${key ?: ""} having metadata ${requestMetadata ?: ""}" }
    }

    /**
     * Registry names for the metrics above; the Prometheus values are the status labels that tell
     * the shared requests metric apart.
     */
    companion object {
        const val XDR_CONNECTIONS_NAME =
                "connections"
        const val SUCCESSES_COUNTER_NAME =
                "requests-success"
        const val ERRORS_COUNTER_NAME =
                "requests-error"
        const val ORDERING_ERROR_NAME =
                "requests-ordering-error"
        const val PARSE_ERROR_NAME =
                "requests-parse-error"
        const val BATCH_METER_NAME =
                "requests-batched"
        const val REQUESTS_SKIPPED_NAME =
                "requests-skipped"
        const val REQUESTS_QUEUED_NAME =
                "requests-queued"
        const val RECORD_DISPATCH_AWAIT_NAME =
                "record-dispatch-await"
        const val RECORD_LOG_ENCODING_NAME =
                "record-base64-encoding"
        const val RECORD_PAYLOAD_SIZE_NAME =
                "record-payload-size"
        const val DISPATCH_TIMER_NAME =
                "record-dispatch"
        const val ACK_QUEUE_TIMER_NAME =
                "record-ack-queue"
        const val REQUESTS_TIMER_NAME =
                "requests-total"
        const val PARSE_TIMER_NAME =
                "record-parsing"
        const val NETWORK_READ_TIMER_NAME =
                "record-network-read"

        /**
         * Both skip log helpers write to this one named logger, so their output can be filtered by
         * the name skip-record.
         */
        private val skipRecordLog = KotlinLogging.logger("skip-record")

        const val PROMETHEUS_METRIC_SUCCESS_VALUE =
                "success"
        const val PROMETHEUS_METRIC_ERROR_VALUE =
                "error"
        const val PROMETHEUS_METRIC_SKIPPED_VALUE =
                "skipped"
        const val PROMETHEUS_METRIC_PARSE_ERROR_VALUE =
                "parse-error"
        const val PROMETHEUS_METRIC_ORDERING_ERROR_VALUE =
                "ordering-error"
        const val PROMETHEUS_METRIC_QUEUED_VALUE =
                "queued"
        const val PROMETHEUS_METRIC_REQUESTS_NAME =
                "requests"
        const val PROMETHEUS_METRIC_STATUS_LABEL =
                "status"
    }
}
