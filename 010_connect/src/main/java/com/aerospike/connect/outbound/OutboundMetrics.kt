package com.aerospike.connect.outbound

import com.aerospike.connect.handler.ContentHandlerException
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.outbound.filter.FilterRecordException
import com.aerospike.connect.outbound.filter.RecordFilter
import com.aerospike.connect.outbound.parser.ParseException
import com.aerospike.connect.outbound.router.SkipRecordException
import com.codahale.metrics.Counter
import com.codahale.metrics.Timer
import javax.annotation.Nullable
import javax.inject.Inject
import javax.inject.Singleton
import mu.KLogger
import mu.KotlinLogging

/**
 * This class reports various metrics during outbound-connector operation.
 */
@Singleton
@Suppress("detekt.TooManyFunctions")
internal class OutboundMetrics @Inject constructor(
    metricRegistry: AerospikeMetricRegistry,
    @Nullable filter: RecordFilter?,
    private val errorRegistry: ErrorRegistry,
) {

    /**
     * Increment the success metric for reporting.
     *
     * This method should be called after record processing is 'known' to have succeeded.
     */
    fun handleSuccess() {
        successes.inc()
    }

    /**
     * Metric timer that should be executed around the action pipeline.
     */
    fun responseTimer(): Timer.Context {
        // The time is recorded only when the caller stops or closes the returned context, so every
        // path of the pipeline, including failures, has to do that.
        return responses.time()
    }

    /**
     * Handle any exception thrown during record processing.
     * The returned ack is used as the XDR response.
     * NOTE: filtered records may not reflect an error!
     *
     * @param ex: any exception thrown during record processing
     */
    fun handleException(ex: Throwable): XdrAck {
        // Every exception counts here, including skipped and filtered ones, so requests-error is
        // always at least the sum of the parse-error, skipped and filtered counts.
        errors.inc()
        // Only the first matching branch runs, so each exception adds to at most one of the
        // specific counters besides errors.
        return if (ex is ContentHandlerException || ex is ParseException) {
            // Unexpected exception from handlers (i.e. Message formatter) or the parser -
            // OutboundRecord cannot be built.
            // Unlike a filtered message, we track this with a special metric and log.
            errorRegistry.record(ex.cause ?: ex)
            parseError.inc()
            XdrAck.PERMANENT_ERROR
        } else if (ex is SkipRecordException) {
            // The record was explicitly marked to be skipped.
            skipRecordLog.warn { "skipping record ${ex.key ?: ""}" }
            skipped.inc()
            XdrAck.PERMANENT_ERROR
        } else if (ex is FilterRecordException) {
            // Filtered records only count towards the filter metric
            // and are acked as done, so the server will not retry.
            filtered?.inc()
            XdrAck.PERMANENT_ERROR
        } else {
            // Any other error is recorded and acked as temporary,
            // so the server may retry.
            errorRegistry.record(ex.cause ?: ex)
            XdrAck.TEMPORARY_ERROR
        }
    }

    companion object {
        private const val SUCCESSES_COUNTER_NAME = "requests-success"

        private const val ERRORS_COUNTER_NAME = "requests-error"

        private const val REQUESTS_SKIPPED_NAME = "requests-skipped"

        private const val PARSE_ERROR_NAME = "requests-parse-error"

        private const val REQUESTS_FILTERED_NAME = "requests-filtered"

        private const val REQUESTS_TIMER_NAME = "requests-total"

        private val skipRecordLog: KLogger = KotlinLogging.logger("skip-record")
    }

    /**
     * Record metrics - see [responseTimer]
     */
    private val responses: Timer

    /**
     * The successes metric
     */
    private val successes: Counter

    /**
     * The errors metric
     */
    private val errors: Counter

    /**
     * Skipped messages metric
     */
    private val skipped: Counter

    /**
     * Filtered messages metric - this may not be initialized if no filter is
     * configured.
     */
    private val filtered: Counter?

    /**
     * Non-filtered parse error metric
     */
    private val parseError: Counter

    init {
        // Use metricRegistry to create counters to track metrics
        successes = metricRegistry.counter(SUCCESSES_COUNTER_NAME)
        errors = metricRegistry.counter(ERRORS_COUNTER_NAME)
        skipped = metricRegistry.counter(REQUESTS_SKIPPED_NAME)
        parseError = metricRegistry.counter(PARSE_ERROR_NAME)
        responses = metricRegistry.timer(REQUESTS_TIMER_NAME)

        // Filtering is optional - and if there is no filter, there is no point in the metric
        filtered = if (filter != null) metricRegistry.counter(REQUESTS_FILTERED_NAME) else null
    }
}
