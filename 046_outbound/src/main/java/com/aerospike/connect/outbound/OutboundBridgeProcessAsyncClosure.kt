/*
 * Handles one incoming XDR exchange as a suspendable closure. It parses the record metadata, takes
 * an ordering lock for the port and key, and converts the exchange into dispatches. Those go to a
 * skip handler, the batch processor or the async executor. If the lock is refused, it reports an
 * ordering error instead. The finally block always runs cleanup: it unlocks if the lock was taken,
 * marks the access context complete, stops the timer and reports completion. Then use closes the
 * exchange.
 */
package com.aerospike.connect.outbound

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.converter.XdrExchangeBatchDispatch
import com.aerospike.connect.outbound.delegate.XdrExchange
import com.aerospike.connect.outbound.ratelimiter.ResourceAccessContext
import com.codahale.metrics.Timer
import kotlinx.coroutines.CoroutineScope

internal class OutboundBridgeProcessAsyncClosure(
    private val xdrExchange: XdrExchange,
    private val outboundBridge: OutboundBridge,
    private val accessContext: ResourceAccessContext,
    private val context: Timer.Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        xdrExchange.use {
            var xdrRecordMetadata: XdrRecordMetadata? = null
            // These defaults stay in place if parsing throws before tryLock. In that case the
            // finally block skips the unlock.
            var (lockAcquired, existingGeneration) = Pair(false, -1L)
            try {
                xdrRecordMetadata =
                    outboundBridge.xdrExchangeConverter.parseXdrRecordMetadata(xdrExchange.getInputStream())
                val port = xdrExchange.requestMetadata.port
                val key = xdrRecordMetadata.key

                // The pair holds whether the lock was acquired and a generation value. That value
                // is compared with the record's last-update time when the lock is refused.
                val lockResult = outboundBridge.recordOrdering.tryLock(port, key)
                lockAcquired = lockResult.first
                existingGeneration = lockResult.second

                if (lockAcquired) {
                    val dispatches = outboundBridge.xdrExchangeConverter.parse(
                        xdrExchange = xdrExchange,
                        xdrRecordMetadata = xdrRecordMetadata,
                    )
                    // An empty conversion result is thrown as an AssertionError, so it reaches
                    // handleException through the catch block.
                    if (dispatches.isEmpty()) {
                        throw AssertionError("dispatches is empty for $xdrRecordMetadata")
                    }

                    val dispatchedRecords = dispatches.filterNot { (dispatch, _) ->
                        dispatch.shouldSkipDispatch()
                    }
                    when {
                        dispatchedRecords.isEmpty() -> {
                            // If every dispatch was skipped, a missing-config skip takes
                            // precedence over a plain skip whenever at least one dispatch reports
                            // it.
                            if (dispatches.any { (dispatch, _) -> dispatch.isMissingConfigSkip() }) {
                                outboundBridge.handleMissingConfigSkip(xdrExchange, xdrRecordMetadata)
                            } else {
                                outboundBridge.handleSkip(xdrExchange, xdrRecordMetadata)
                            }
                        }

                        // Only the first remaining dispatch decides the route. If it is a batch
                        // dispatch, the whole filtered list goes to the batch processor.
                        dispatchedRecords.first().first is XdrExchangeBatchDispatch -> {
                            outboundBridge.xdrExchangeBatchProcessor.processInBatch(
                                xdrRecordMetadata = xdrRecordMetadata,
                                dispatches = dispatchedRecords,
                            )
                        }

                        else -> {
                            outboundBridge.dispatchExecutor.processAsync(
                                xdrRecordMetadataList = listOf(xdrRecordMetadata),
                                dispatches = dispatchedRecords.map { (dispatch, _) ->
                                    dispatch
                                },
                            )
                        }
                    }

                    // Skipped records are not reported as successful.
                    if (dispatchedRecords.isNotEmpty()) {
                        outboundBridge.handleSuccess(xdrExchange)
                    }
                } else {
                    OutboundBridge.log.debug {
                        "record ordering rejected on port=${xdrExchange.requestMetadata.port}," +
                                " for record=${xdrRecordMetadata.key}"
                    }
                    // The record counts as stale when its last-update time is below the existing
                    // generation, for example 1000 < 1500. A null lastUpdateTimeMs makes !! throw,
                    // which lands in handleException.
                    outboundBridge.handleOrderingError(
                        xdrExchange = xdrExchange,
                        key = key,
                        isStaleRecord =
                            xdrRecordMetadata.lastUpdateTimeMs!! < existingGeneration,
                    )
                }
            } catch (e: Throwable) {
                outboundBridge.handleException(e, xdrExchange)
            } finally {
                // Release the per-record ordering lock only if it was taken.
                if (lockAcquired) {
                    try {
                        val port = xdrExchange.requestMetadata.port
                        // The !! here cannot fail, because lockAcquired becomes true only after
                        // the metadata has been parsed.
                        outboundBridge.recordOrdering.unlock(port, xdrRecordMetadata!!.key)
                    } catch (e: Exception) {
                        // An unlock failure is recorded rather than rethrown, so the remaining
                        // cleanup steps still run.
                        outboundBridge.errorRegistry.record(e)
                    }
                }
                accessContext.markComplete()
                context.stop()
                // The metadata passed here is still null if parsing failed.
                outboundBridge.handleCompletion(xdrRecordMetadata, xdrExchange)
            }
        }
    }
}
