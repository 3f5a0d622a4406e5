/*
 * Registers the outbound request metrics once, at construction, and turns the outcome of each
 * processed record into counter updates and an acknowledgement code. Callers time stages through
 * the timer properties. They then report a success through handleSuccess or a failure through
 * handleException, which picks an XdrAck from the exception type. Lag is reported separately
 * through handleCompletion. Every caller of this singleton updates the same metric instances.
 */
package com.aerospike.connect.outbound

import ch.qos.logback.classic.Level
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.handler.ContentHandlerException
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ConnectionMetric
import com.aerospike.connect.metrics.ConnectionMetricFactory
import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.outbound.filter.FilterRecordException
import com.aerospike.connect.outbound.filter.RecordFilter
import com.aerospike.connect.outbound.parser.ParseException
import com.aerospike.connect.outbound.router.SkipRecordException
import com.codahale.metrics.Counter
import com.codahale.metrics.Histogram
import com.codahale.metrics.Timer
import javax.inject.Inject
import javax.inject.Singleton
import mu.KLogger
import mu.KotlinLogging

@Singleton
class OutboundMetrics @Inject constructor(
    metricRegistry: AerospikeMetricRegistry,
    filter: RecordFilter?,
    private val lagCalculator: LagCalculator,
    private val errorRegistry: ErrorRegistry,
    connectionMetricFactory: ConnectionMetricFactory,
) {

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

        private val skipRecordLog: KLogger = KotlinLogging.logger("skip-record")

        const val PROMETHEUS_METRIC_SUCCESS_VALUE = "success"
        const val PROMETHEUS_METRIC_ERROR_VALUE = "error"
        const val PROMETHEUS_METRIC_SKIPPED_VALUE = "skipped"
        const val PROMETHEUS_METRIC_PARSE_ERROR_VALUE = "parse-error"
        const val PROMETHEUS_METRIC_QUEUED_VALUE = "queued"

        const val PROMETHEUS_METRIC_REQUESTS_NAME = "requests"
        const val PROMETHEUS_METRIC_STATUS_LABEL = "status"
    }

    /**
     * The four request counters share the "requests" group and differ only in their status label,
     * so an exporter can show them as one metric split by status.
     */
    private val successes: Counter =
        metricRegistry.counter(
            name = SUCCESSES_COUNTER_NAME,
            groupName = PROMETHEUS_METRIC_REQUESTS_NAME,
            labels = listOf(PROMETHEUS_METRIC_STATUS_LABEL to PROMETHEUS_METRIC_SUCCESS_VALUE),
        )
    private val errors: Counter =
        metricRegistry.counter(
            name = ERRORS_COUNTER_NAME,
            groupName = PROMETHEUS_METRIC_REQUESTS_NAME,
            labels = listOf(PROMETHEUS_METRIC_STATUS_LABEL to PROMETHEUS_METRIC_ERROR_VALUE),
        )
    private val skipped: Counter =
        metricRegistry.counter(
            name = REQUESTS_SKIPPED_NAME,
            groupName = PROMETHEUS_METRIC_REQUESTS_NAME,
            labels = listOf(PROMETHEUS_METRIC_STATUS_LABEL to PROMETHEUS_METRIC_SKIPPED_VALUE),
        )
    private val parseError: Counter =
        metricRegistry.counter(
            name = PARSE_ERROR_NAME,
            groupName = PROMETHEUS_METRIC_REQUESTS_NAME,
            labels = listOf(PROMETHEUS_METRIC_STATUS_LABEL to PROMETHEUS_METRIC_PARSE_ERROR_VALUE),
        )
    private val xdrConnections: ConnectionMetric =
        connectionMetricFactory.createConnectionMetric(
            name = XDR_CONNECTIONS_NAME,
        )
    val xdrConnectionMetric get() = xdrConnections

    /**
     * Registered here only; callers record payload sizes through xdrRecordPayloadSizeHistogram.
     */
    private val recordPayloadSize: Histogram = metricRegistry.histogram(RECORD_PAYLOAD_SIZE_NAME)

    val xdrRecordPayloadSizeHistogram get() = recordPayloadSize

    // Only registered when a record filter is configured.
    private val filtered: Counter? = if (filter == null) null else metricRegistry.counter(REQUESTS_FILTERED_NAME)
    private val responses: Timer = metricRegistry.timer(REQUESTS_TIMER_NAME)
    /**
     * The stage timers pass DEBUG, and the encoding timer passes TRACE, as metricNameLogLevel,
     * while the total timer uses the registry's default.
     */
    private val parse: Timer =
        metricRegistry.timer(PARSE_TIMER_NAME, { Timer() }, metricNameLogLevel = Level.DEBUG)
    private val dispatch: Timer =
        metricRegistry.timer(DISPATCH_TIMER_NAME, { Timer() }, metricNameLogLevel = Level.DEBUG)
    private val ackQueue: Timer =
        metricRegistry.timer(ACK_QUEUE_TIMER_NAME, { Timer() }, metricNameLogLevel = Level.DEBUG)
    private val recordEncoding: Timer =
        metricRegistry.timer(
            name = RECORD_LOG_ENCODING_NAME,
            metricNameLogLevel = Level.TRACE,
        )
    /**
     * Nothing in this class changes this counter; callers reach it through recordsInProcessCounter
     * and adjust it themselves.
     */
    private val recordsInProcess = metricRegistry.counter(RECORDS_IN_PROCESS_NAME)

    /**
     * Each read starts a new Timer.Context at that moment. The caller must keep the returned
     * context and stop or close it when the stage ends for the duration to be recorded, and
     * reading a property twice starts two separate measurements.
     */
    val responseTimer get() = responses.time()
    val parsingTimer get() = parse.time()

    val dispatchTimer get() = dispatch.time()

    val ackQueueTimer get() = ackQueue.time()

    val recordEncodingTimer get() = recordEncoding.time()

    val recordsInProcessCounter get() = recordsInProcess

    /**
     * @return ack to return
     */
    fun handleException(ex: Throwable): XdrAck {
        // Every exception, including skipped and filtered records, adds one to the error counter
        // before any type-specific counter is updated.
        errors.inc()
        return when (ex) {
            is ContentHandlerException,
            is ParseException,
            -> {
                // Only one level of nesting is unwrapped. For example, a ParseException wrapping
                // an IOException records the IOException, raises errors and parseError by one
                // each, and returns PERMANENT_ERROR (wire value 1).
                val cause =
                    if (ex.cause != null) {
                        ex.cause!!
                    } else {
                        ex
                    }
                errorRegistry.record(cause)
                parseError.inc()
                XdrAck.PERMANENT_ERROR
            }

            is SkipRecordException -> {
                // A null key is logged as an empty string.
                skipRecordLog.warn { "skipping record ${ex.key ?: ""}" }
                skipped.inc()
                XdrAck.PERMANENT_ERROR
            }

            is FilterRecordException -> {
                // The filtered counter is null when no RecordFilter was injected, and then only
                // the error counter changes.
                filtered?.inc()
                XdrAck.PERMANENT_ERROR
            }

            else -> {
                val cause =
                    if (ex.cause != null) {
                        ex.cause!!
                    } else {
                        ex
                    }
                errorRegistry.record(cause)
                // Only exceptions of an unlisted type yield TEMPORARY_ERROR; each classified type
                // above yields PERMANENT_ERROR, and no path here returns SUCCESS.
                XdrAck.TEMPORARY_ERROR
            }
        }
    }

    fun handleSuccess() {
        successes.inc()
    }

    /**
     * Neither handleSuccess nor handleException passes metadata to the lag calculator, so lag is
     * updated only through this call.
     */
    fun handleCompletion(metadata: Metadata) {
        lagCalculator.handleRecord(metadata)
    }
}
