/*
 * Counts the outcomes of outbound requests in the metric registry and turns each failure into an
 * XdrAck. The counters and the request timer are registered once, at construction. The filtered
 * counter exists only when a RecordFilter is injected. handleException increments the error
 * counter for every failure and then, by exception type, bumps a category counter and picks a
 * permanent or temporary ack.
 */
package com.aerospike.connect.outbound

import com.aerospike.connect.handler.ContentHandlerException
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.outbound.filter.FilterRecordException
import com.aerospike.connect.outbound.filter.RecordFilter
import com.aerospike.connect.outbound.parser.ParseException
import com.aerospike.connect.outbound.router.SkipRecordException
import com.codahale.metrics.Timer
import javax.annotation.Nullable
import javax.inject.Inject
import javax.inject.Singleton
import mu.KotlinLogging

@Singleton
class OutboundMetrics @Inject constructor(
  metricRegistry: AerospikeMetricRegistry,
  @Nullable filter: RecordFilter?,
  private val errorRegistry: ErrorRegistry
) {
  private val successes = metricRegistry.counter(SUCCESSES_COUNTER_NAME)
  private val errors = metricRegistry.counter(ERRORS_COUNTER_NAME)
  private val skipped = metricRegistry.counter(REQUESTS_SKIPPED_NAME)
  private val parseError = metricRegistry.counter(PARSE_ERROR_NAME)
  private val responses = metricRegistry.timer(REQUESTS_TIMER_NAME)
  /**
   * This is null when no filter is configured, so the filtered?.inc() below does nothing in that
   * case.
   */
  private val filtered = filter?.let {
    metricRegistry.counter(REQUESTS_FILTERED_NAME)
  }

  fun handleSuccess() {
    successes.inc()
  }

  fun responseTimer(): Timer.Context {
    return responses.time()
  }

  fun handleException(ex: Throwable): XdrAck {
    // Every failure increments this counter, so it includes the parse, skipped and filtered cases
    // as well as all others.
    errors.inc()
    val ack = when (ex) {
      is ContentHandlerException,
      is ParseException,
      -> {
        // The wrapped cause is recorded when there is one; otherwise the exception itself is
        // recorded.
        errorRegistry.record(ex.cause ?: ex)
        parseError.inc()
        XdrAck.PERMANENT_ERROR
      }
      is SkipRecordException -> {
        skipRecordLog.warn(OutboundMetricsHandleExceptionClosure(ex))
        skipped.inc()
        XdrAck.PERMANENT_ERROR
      }
      is FilterRecordException -> {
        filtered?.inc()
        XdrAck.PERMANENT_ERROR
      }
      else -> {
        // Any other exception type lands here and is treated as temporary.
        errorRegistry.record(ex.cause ?: ex)
        XdrAck.TEMPORARY_ERROR
      }
    }
    return ack
  }

  companion object {
    private const val SUCCESSES_COUNTER_NAME = "requests-success"
    private const val ERRORS_COUNTER_NAME = "requests-error"
    private const val REQUESTS_SKIPPED_NAME = "requests-skipped"
    private const val PARSE_ERROR_NAME = "requests-parse-error"
    private const val REQUESTS_FILTERED_NAME = "requests-filtered"
    private const val REQUESTS_TIMER_NAME = "requests-total"
    /**
     * Skipped-record warnings go to a logger with this fixed name rather than one named after the
     * class.
     */
    private val skipRecordLog = KotlinLogging.logger("skip-record")
  }
}
