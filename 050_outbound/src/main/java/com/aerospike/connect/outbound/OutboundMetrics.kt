/*
 * Collects the outbound request path's counters, meter, histogram and timers in one injected
 * singleton, and registers each with AerospikeMetricRegistry once, at construction. Callers report
 * each request's outcome through the handle* methods. Each failure-type handler bumps the shared
 * errors counter and then a more specific one. Every read of a timer property starts a new
 * Timer.Context, which the caller must stop. The time* helpers wrap a lambda and stop their own
 * context. Finished records go to LagCalculator, and skipped records are logged on a dedicated
 * "skip-record" logger.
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
    connectionMetricFactory: ConnectionMetricFactory,
) {
    /**
     * These strings are the registry keys. The five request-outcome names all export under the
     * single Prometheus name "requests" and differ only by their status label value.
     */
    companion object {
        const val XDR_CONNECTIONS_NAME = "connections"
        const val SUCCESSES_COUNTER_NAME = "requests-success"
        const val ERRORS_COUNTER_NAME = "requests-error"
        const val ORDERING_ERROR_NAME = "requests-ordering-error"
        const val PARSE_ERROR_NAME = "requests-parse-error"
        const val BATCH_METER_NAME = "requests-batched"
        const val REQUESTS_SKIPPED_NAME = "requests-skipped"
        const val REQUESTS_QUEUED_NAME = "requests-queued"
        const val RECORD_DISPATCH_AWAIT_NAME = "record-dispatch-await"
        const val RECORD_LOG_ENCODING_NAME = "record-base64-encoding"
        const val RECORD_PAYLOAD_SIZE_NAME = "record-payload-size"
        const val DISPATCH_TIMER_NAME = "record-dispatch"
        const val ACK_QUEUE_TIMER_NAME = "record-ack-queue"
        const val REQUESTS_TIMER_NAME = "requests-total"
        const val PARSE_TIMER_NAME = "record-parsing"
        const val NETWORK_READ_TIMER_NAME = "record-network-read"
        const val CUSTOM_RECORD_TRANSFORMER_NAME = "custom-record-transformer"
        const val CUSTOM_FORMATTER_NAME = "custom-formatter"
        const val CUSTOM_ROUTER_NAME = "custom-router"

        /**
         * A separately named logger, so the verbosity of skip messages can be set apart from the
         * rest of this class's logging.
         */
        private val skipRecordLog = KotlinLogging.logger("skip-record")

        const val PROMETHEUS_METRIC_SUCCESS_VALUE = "success"
        const val PROMETHEUS_METRIC_ERROR_VALUE = "error"
        const val PROMETHEUS_METRIC_SKIPPED_VALUE = "skipped"
        const val PROMETHEUS_METRIC_PARSE_ERROR_VALUE = "parse-error"
        const val PROMETHEUS_METRIC_ORDERING_ERROR_VALUE = "ordering-error"
        const val PROMETHEUS_METRIC_QUEUED_VALUE = "queued"
        const val PROMETHEUS_METRIC_REQUESTS_NAME = "requests"
        const val PROMETHEUS_METRIC_STATUS_LABEL = "status"
    }

    /**
     * Each outcome counter adds one status label, so "requests" with status=success and "requests"
     * with status=error are distinct series of the same Prometheus metric.
     */
    private val successes = metricRegistry.counter(SUCCESSES_COUNTER_NAME,
        prometheusMetricName = PROMETHEUS_METRIC_REQUESTS_NAME,
        prometheusLabels = listOf(PROMETHEUS_METRIC_STATUS_LABEL to PROMETHEUS_METRIC_SUCCESS_VALUE))
    private val errors = metricRegistry.counter(ERRORS_COUNTER_NAME,
        prometheusMetricName = PROMETHEUS_METRIC_REQUESTS_NAME,
        prometheusLabels = listOf(PROMETHEUS_METRIC_STATUS_LABEL to PROMETHEUS_METRIC_ERROR_VALUE))
    private val skipped = metricRegistry.counter(REQUESTS_SKIPPED_NAME,
        prometheusMetricName = PROMETHEUS_METRIC_REQUESTS_NAME,
        prometheusLabels = listOf(PROMETHEUS_METRIC_STATUS_LABEL to PROMETHEUS_METRIC_SKIPPED_VALUE))
    private val parseError = metricRegistry.counter(PARSE_ERROR_NAME,
        prometheusMetricName = PROMETHEUS_METRIC_REQUESTS_NAME,
        prometheusLabels = listOf(PROMETHEUS_METRIC_STATUS_LABEL to PROMETHEUS_METRIC_PARSE_ERROR_VALUE))
    /**
     * Ordering errors use a Meter rather than a counter, so besides a count they also carry event
     * rates.
     */
    private val orderingError = metricRegistry.meter(ORDERING_ERROR_NAME, { Meter() },
        prometheusMetricName = PROMETHEUS_METRIC_REQUESTS_NAME,
        prometheusLabels = listOf(PROMETHEUS_METRIC_STATUS_LABEL to PROMETHEUS_METRIC_ORDERING_ERROR_VALUE))
    private val xdrConnections = connectionMetricFactory.createConnectionMetric(XDR_CONNECTIONS_NAME)
    private val recordPayloadSize = metricRegistry.histogram(RECORD_PAYLOAD_SIZE_NAME)

    private val responses = metricRegistry.timer(REQUESTS_TIMER_NAME, logLevel = Level.INFO)
    private val networkRead = metricRegistry.timer(NETWORK_READ_TIMER_NAME, logLevel = Level.DEBUG)
    private val parse = metricRegistry.timer(PARSE_TIMER_NAME, logLevel = Level.DEBUG)
    private val dispatch = metricRegistry.timer(DISPATCH_TIMER_NAME, logLevel = Level.DEBUG)
    private val dispatchAwait = metricRegistry.timer(RECORD_DISPATCH_AWAIT_NAME, logLevel = Level.DEBUG)
    private val ackQueue = metricRegistry.timer(ACK_QUEUE_TIMER_NAME, logLevel = Level.DEBUG)
    /**
     * The only timer registered with exportedByMetricService = false, and the only one logged at
     * TRACE rather than DEBUG or INFO.
     */
    private val recordEncoding = metricRegistry.timer(RECORD_LOG_ENCODING_NAME, exportedByMetricService = false, logLevel = Level.TRACE)
    private val customRecordTransformer = metricRegistry.timer(CUSTOM_RECORD_TRANSFORMER_NAME, logLevel = Level.DEBUG)
    private val customFormatter = metricRegistry.timer(CUSTOM_FORMATTER_NAME, logLevel = Level.DEBUG)
    private val customRouter = metricRegistry.timer(CUSTOM_ROUTER_NAME, logLevel = Level.DEBUG)

    fun handleSuccess() {
        successes.inc()
    }

    /**
     * Each get starts a fresh timing. The duration is recorded only when the returned context is
     * stopped, so a context that is never stopped adds nothing to the timer.
     */
    val responseTimer: Timer.Context get() = responses.time()
    fun getNetworkRead(): Timer.Context = networkRead.time()
    val parsingTimer: Timer.Context get() = parse.time()
    val dispatchTimer: Timer.Context get() = dispatch.time()
    val dispatchAwaitTimer: Timer.Context get() = dispatchAwait.time()
    val ackQueueTimer: Timer.Context get() = ackQueue.time()
    val recordEncodingTimer: Timer.Context get() = recordEncoding.time()
    /**
     * The finally block records the duration even when transform throws. The exception still
     * propagates to the caller unchanged.
     */
    fun <T> timeCustomRecordTransformer(transform: () -> T): T {
        val context = customRecordTransformer.time()
        try { return transform() } finally { context.stop() }
    }
    fun <T> timeCustomFormatter(format: () -> T): T {
        val context = customFormatter.time()
        try { return format() } finally { context.stop() }
    }
    fun <T> timeCustomRouter(route: () -> T): T {
        val context = customRouter.time()
        try { return route() } finally { context.stop() }
    }

    val xdrConnectionMetric: ConnectionMetric get() = xdrConnections
    val xdrRecordPayloadSizeHistogram: Histogram get() = recordPayloadSize

    /**
     * Every exception counts as an error before it is classified. A single SkipRecordException
     * therefore raises errors by 1 and skipped by 1, so errors is never lower than parse errors
     * plus skips reported here.
     */
    fun handleException(ex: Throwable) {
        errors.inc()

        when (ex) {
            is ContentHandlerException, is ParseException -> {
                // Records the wrapped cause when there is one, otherwise the exception itself.
                // Parse failures are also counted separately.
                errorRegistry.record(ex.cause ?: ex)
                parseError.inc()
            }

            is SkipRecordException -> {
                // considerSuccessful only chooses the log message: a debug line with the key, or a
                // warning that also includes the request metadata. Either way the record is
                // counted as both an error and a skip.
                if (ex.considerSuccessful) logSkipped(ex.key) else logMissingConfigSkip(ex.key, ex.requestMetadata)
                skipped.inc()
            }

            else -> errorRegistry.record(ex.cause ?: ex)
        }
    }

    /**
     * Only feeds lag tracking. The success counter is bumped separately through handleSuccess.
     */
    fun handleCompletion(metadata: XdrRecordMetadata) {
        lagCalculator.handleRecord(metadata)
    }

    /**
     * Produces the same counts as the SkipRecordException path, but always logs at debug level.
     */
    fun handleSkip(metadata: XdrRecordMetadata) {
        logSkipped(metadata.key)
        errors.inc()
        skipped.inc()
    }

    private fun logSkipped(key: Key?) {
        // The message lambda is evaluated only when debug is enabled. A null key is printed as
        // "unknown".
        skipRecordLog.debug { "skipping record with key : ${key ?: "unknown"}" }
    }

    /**
     * Counted in both errors and the ordering meter, so its rate is visible alongside the total
     * error count.
     */
    fun handleOrderingError() {
        errors.inc()
        orderingError.mark()
    }

    /**
     * The direct counterpart of a SkipRecordException with considerSuccessful false: it logs a
     * warning and increments errors and skipped.
     */
    fun handleMissingConfigSkip(metadata: XdrRecordMetadata, requestMetadata: RequestMetadata) {
        logMissingConfigSkip(metadata.key, requestMetadata)
        errors.inc()
        skipped.inc()
    }

    private fun logMissingConfigSkip(key: Key?, requestMetadata: RequestMetadata?) {
        // Logged at warn level with the request metadata, unlike logSkipped. A null key or null
        // metadata leaves that part of the message blank.
        skipRecordLog.warn { "skipping record ${key ?: ""} having metadata ${requestMetadata ?: ""}" }
    }
}
