/*
 * Processes one inbound XDR exchange as a suspendable closure. It parses the record metadata, then
 * takes an ordering lock keyed by port and record key. If the lock is taken, it turns the exchange
 * into dispatches and sends them to batch or async processing; otherwise it reports a skip, an
 * ordering rejection or an exception to the bridge. In every case the finally block releases the
 * lock only if it was taken, marks the access context complete, stops the timer and reports
 * completion, all before `use` closes the exchange.
 */
package com.aerospike.connect.outbound

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.converter.XdrExchangeBatchDispatch
import com.aerospike.connect.outbound.delegate.XdrExchange
import com.aerospike.connect.outbound.ratelimiter.ResourceAccessContext
import com.codahale.metrics.Timer
import kotlinx.coroutines.CoroutineScope

/**
 * Callers run this by invoking it with a scope; the scope argument itself is not used.
 */
internal class OutboundBridgeProcessAsyncClosure(
    val xdrExchange: XdrExchange,
    private val bridge: OutboundBridge,
    val accessContext: ResourceAccessContext,
    val timerContext: Timer.Context,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        xdrExchange.use {
            var xdrRecordMetadata: XdrRecordMetadata? = null
            // The default of (false, -1) means "not locked", so the finally block skips unlocking
            // if parsing fails before tryLock runs.
            var recordLockInfo: Pair<Boolean, Long> = Pair(false, -1L)
            try {
                try {
                    xdrRecordMetadata = bridge.xdrExchangeConverter.parseXdrRecordMetadata(
                        xdrExchange.getInputStream(),
                    )

                    recordLockInfo = bridge.recordOrdering.tryLock(
                        xdrExchange.requestMetadata.port,
                        xdrRecordMetadata.key,
                    )

                    if (recordLockInfo.first) {
                        val dispatches = bridge.xdrExchangeConverter
                            .parse(xdrExchange, xdrRecordMetadata)
                        if (dispatches.isEmpty()) {
                            throw AssertionError("dispatches is empty for $xdrRecordMetadata")
                        }
                        val validDispatches = dispatches.filter {
                            !(it.first.shouldSkipDispatch())
                        }
                        // When every dispatch is skipped, the missing-config handler wins if any
                        // dispatch is a missing-config skip; otherwise a plain skip is reported.
                        if (validDispatches.isEmpty()) {
                            if (dispatches.any {
                                    (it.first).isMissingConfigSkip()
                                }
                            ) {
                                bridge.handleMissingConfigSkip(xdrExchange, xdrRecordMetadata)
                            } else {
                                bridge.handleSkip(xdrExchange, xdrRecordMetadata)
                            }
                        } else {
                            // Only the first valid dispatch decides the route, so a batch dispatch
                            // at the head sends the whole list to the batch processor.
                            if (validDispatches.first().first is XdrExchangeBatchDispatch) {
                                bridge.xdrExchangeBatchProcessor.processInBatch(
                                    xdrRecordMetadata,
                                    validDispatches,
                                )
                            } else {
                                bridge.dispatchExecutor.processAsync(
                                    requests = listOf(xdrRecordMetadata),
                                    dispatches = validDispatches.map { it.first },
                                )
                            }
                            bridge.handleSuccess(xdrExchange)
                        }
                    } else {
                        OutboundBridge.log.debug {
                            "record ordering rejected on port=${
                                xdrExchange.requestMetadata.port
                            }, " +
                                "for record=${xdrRecordMetadata.key}"
                        }
                        // The last argument is true when the record's update time is earlier than
                        // the second value returned by tryLock; a null update time throws here and
                        // reaches handleException.
                        bridge.handleOrderingError(
                            xdrExchange,
                            xdrRecordMetadata.key,
                            xdrRecordMetadata.lastUpdateTimeMs!! < recordLockInfo.second,
                        )
                    }
                } catch (ex: Throwable) {
                    // Catching Throwable also covers the AssertionError raised for an empty
                    // dispatch list.
                    bridge.handleException(ex, xdrExchange)
                }
            } finally {
                // Release the record lock if it was acquired, then finish the request.
                xdrRecordMetadata?.let {
                    // A null metadata means parsing failed, so no lock exists to release.
                    if (recordLockInfo.first)
                        unlockRecord(xdrExchange, it)
                }

                accessContext.markComplete()
                timerContext.stop()

                // This runs even when parsing failed, so the metadata passed in may be null.
                bridge.handleCompletion(xdrRecordMetadata, xdrExchange)
            }
        }
    }

    /**
     * Unlock failures are recorded instead of rethrown, so the completion steps in the finally
     * block still run.
     */
    private suspend fun unlockRecord(xdrExchange: XdrExchange, xdrRecordMetadata: XdrRecordMetadata) {
        try {
            bridge.recordOrdering.unlock(
                xdrExchange.requestMetadata.port,
                xdrRecordMetadata.key,
            )
        } catch (e: Exception) {
            bridge.errorRegistry.record(e)
        }
    }
}
