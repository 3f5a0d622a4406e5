/*
 * Counts and times outbound request handling by registering every counter, timer, histogram and
 * connection metric once, at construction, in the shared metric registry. Callers report each
 * request's outcome through the handle methods, which update the counters, send errors to the
 * error registry, and send completed record metadata to the lag calculator. Stage timings are
 * taken by reading a timer property, which starts a new measurement. As a singleton, one set of
 * metrics is shared by every caller.
 */
package com.aerospike.connect.outbound

import ch.qos.logback.classic.Level
import com.aerospike.connect.data.Key
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.handler.ContentHandlerException
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ConnectionMetric
import com.aerospike.connect.metrics.ConnectionMetricFactory
import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.outbound.parser.ParseException
import com.aerospike.connect.outbound.router.SkipRecordException
import com.aerospike.connect.outbound.server.RequestMetadata
import com.codahale.metrics.Counter
import com.codahale.metrics.Histogram
import com.codahale.metrics.Timer
import mu.KotlinLogging
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class OutboundMetrics
@Inject
constructor(
    metricRegistry: AerospikeMetricRegistry,
    private val lagCalculator: LagCalculator,
    private val errorRegistry: ErrorRegistry,
    connectionMetricFactory: ConnectionMetricFactory,
) {
    // The four request counters share the Prometheus metric name "requests" and differ only by the
    // "status" label value, so Prometheus sees them as one labelled metric.
    private val successes: Counter =
        metricRegistry.counter(
            SUCCESSES_COUNTER_NAME,
            prometheusMetricName = PROMETHEUS_METRIC_REQUESTS_NAME,
            prometheusMetricLabel = listOf(PROMETHEUS_METRIC_STATUS_LABEL to PROMETHEUS_METRIC_SUCCESS_VALUE),
        )
    private val errors: Counter =
        metricRegistry.counter(
            ERRORS_COUNTER_NAME,
            prometheusMetricName = PROMETHEUS_METRIC_REQUESTS_NAME,
            prometheusMetricLabel = listOf(PROMETHEUS_METRIC_STATUS_LABEL to PROMETHEUS_METRIC_ERROR_VALUE),
        )
    private val skipped: Counter =
        metricRegistry.counter(
            REQUESTS_SKIPPED_NAME,
            prometheusMetricName = PROMETHEUS_METRIC_REQUESTS_NAME,
            prometheusMetricLabel = listOf(PROMETHEUS_METRIC_STATUS_LABEL to PROMETHEUS_METRIC_SKIPPED_VALUE),
        )
    private val parseError: Counter = metricRegistry.counter(
        PARSE_ERROR_NAME,
        prometheusMetricName = PROMETHEUS_METRIC_REQUESTS_NAME,
        prometheusMetricLabel = listOf(PROMETHEUS_METRIC_STATUS_LABEL to PROMETHEUS_METRIC_PARSE_ERROR_VALUE),
    )
    // Created through the factory rather than the registry and handed out unchanged by
    // xdrConnectionMetric.
    private val xdrConnections: ConnectionMetric = connectionMetricFactory.createConnectionMetric(XDR_CONNECTIONS_NAME)
    private val recordPayloadSize: Histogram = metricRegistry.histogram(RECORD_PAYLOAD_SIZE_NAME)
    private val responses: Timer = metricRegistry.timer(REQUESTS_TIMER_NAME)
    private val parse: Timer =
        metricRegistry.timer(
            PARSE_TIMER_NAME,
            metricSupplier = { Timer() },
            debugLogLevel = Level.DEBUG,
        )
    private val dispatch: Timer =
        metricRegistry.timer(
            DISPATCH_TIMER_NAME,
            metricSupplier = { Timer() },
            debugLogLevel = Level.DEBUG,
        )
    private val ackQueue: Timer =
        metricRegistry.timer(
            ACK_QUEUE_TIMER_NAME,
            metricSupplier = { Timer() },
            debugLogLevel = Level.DEBUG,
        )
    private val recordEncoding: Timer =
        metricRegistry.timer(
            RECORD_LOG_ENCODING_NAME,
            exclude = false,
            debugLogLevel = Level.TRACE,
        )

    fun handleSuccess() = successes.inc()

    // Each read calls time(), which starts a new Timer.Context; the duration is recorded only when
    // the caller stops that context, so callers should read it once per measurement.
    val responseTimer: Timer.Context get() = responses.time()

    val parsingTimer: Timer.Context get() = parse.time()

    val dispatchTimer: Timer.Context get() = dispatch.time()

    val ackQueueTimer: Timer.Context get() = ackQueue.time()

    val recordEncodingTimer: Timer.Context get() = recordEncoding.time()

    val xdrConnectionMetric: ConnectionMetric get() = xdrConnections

    // Returns the registry's histogram itself, so callers update the registered metric directly.
    val xdrRecordPayloadSizeHistogram: Histogram get() = recordPayloadSize

    // Every throwable adds one to the error counter before it is sorted, so parse errors and skips
    // are also counted as errors.
    fun handleException(ex: Throwable) {
        errors.inc()

        when (ex) {
            is ContentHandlerException, is ParseException -> {
                errorRegistry.record(ex.cause ?: ex)
                parseError.inc()
            }

            is SkipRecordException -> {
                logMissingConfigSkip(ex.key, ex.requestMetadata)
                skipped.inc()
            }

            else -> {
                // Any other exception is recorded by its cause if present, and counted only as an
                // error.
                errorRegistry.record(ex.cause ?: ex)
            }
        }
    }

    // Changes no counter; success is counted separately by handleSuccess.
    fun handleCompletion(metadata: XdrRecordMetadata) {
        lagCalculator.handleRecord(metadata)
    }

    // Logs the whole metadata at debug level, unlike the missing-config path, which warns; both
    // count the record as an error and as skipped.
    fun handleSkip(metadata: XdrRecordMetadata) {
        skipRecordLog.debug { "skipping record $metadata" }
        errors.inc()
        skipped.inc()
    }

    fun handleMissingConfigSkip(
        metadata: XdrRecordMetadata,
        requestMetadata: RequestMetadata,
    ) {
        logMissingConfigSkip(metadata.key, requestMetadata)
        errors.inc()
        skipped.inc()
    }

    // Both arguments may be null, as they come from an exception on the handleException path; a
    // null value is printed as an empty string. The message is built only if warn is enabled.
    private fun logMissingConfigSkip(
        key: Key?,
        requestMetadata: RequestMetadata?,
    ) {
        skipRecordLog.warn {
            "skipping record ${key ?: ""} having metadata ${requestMetadata ?: ""}"
        }
    }

    companion object {
        const val XDR_CONNECTIONS_NAME = "connections"
        const val SUCCESSES_COUNTER_NAME = "requests-success"
        const val ERRORS_COUNTER_NAME = "requests-error"
        const val REQUESTS_SKIPPED_NAME = "requests-skipped"
        const val PARSE_ERROR_NAME = "requests-parse-error"
        const val REQUESTS_FILTERED_NAME = "requests-filtered"
        const val REQUESTS_QUEUED_NAME = "requests-queued"
        const val REQUESTS_TIMER_NAME = "requests-total"
        const val PARSE_TIMER_NAME = "record-parsing"
        const val DISPATCH_TIMER_NAME = "record-dispatch"
        const val ACK_QUEUE_TIMER_NAME = "record-ack-queue"
        const val RECORD_LOG_ENCODING_NAME = "record-base64-encoding"
        const val RECORD_PAYLOAD_SIZE_NAME = "record-payload-size"
        const val RECORDS_IN_PROCESS_NAME = "records-inprocess"
        private val skipRecordLog = KotlinLogging.logger("skip-record")

        const val PROMETHEUS_METRIC_SUCCESS_VALUE = "success"
        const val PROMETHEUS_METRIC_ERROR_VALUE = "error"
        const val PROMETHEUS_METRIC_SKIPPED_VALUE = "skipped"
        const val PROMETHEUS_METRIC_PARSE_ERROR_VALUE = "parse-error"
        const val PROMETHEUS_METRIC_QUEUED_VALUE = "queued"
        const val PROMETHEUS_METRIC_REQUESTS_NAME = "requests"
        const val PROMETHEUS_METRIC_STATUS_LABEL = "status"
    }
}
