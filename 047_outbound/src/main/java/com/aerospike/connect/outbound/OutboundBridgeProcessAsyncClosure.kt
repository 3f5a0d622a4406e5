/*
 * Processes one XDR exchange as a suspendable closure: it parses record metadata from the input
 * stream, takes a record-ordering lock by port and key, and turns the exchange into dispatches
 * sent to either the batch processor or the dispatch executor. The bridge is told of success,
 * skip, ordering rejection or exception. Whatever the outcome, a held lock is released, the access
 * context and timer are closed out and completion is reported before the exchange is closed.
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
    private val bridge: OutboundBridge,
    private val accessContext: ResourceAccessContext,
    private val timerContext: Timer.Context,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // use closes the exchange only after the whole body, including the finally block, has run,
        // even when handling throws.
        xdrExchange.use { xdrExchange ->
            // Assigned in try and used in finally.
            var xdrRecordMetadata: XdrRecordMetadata? = null
            // Guards the unlock in finally, so a lock that tryLock did not grant is never released
            // here.
            var isLockTaken = false
            try {
                val parsedMetadata = bridge.xdrExchangeConverter
                    .parseXdrRecordMetadata(xdrExchange.getInputStream())
                xdrRecordMetadata = parsedMetadata
                // A false result sends the exchange to handleOrderingError without parsing its
                // dispatches.
                isLockTaken = bridge.recordOrdering.tryLock(xdrExchange.requestMetadata.port, parsedMetadata.key)
                if (isLockTaken) {
                    val dispatches = bridge.xdrExchangeConverter.parse(xdrExchange, parsedMetadata)
                    if (dispatches.isEmpty()) {
                        // Though an AssertionError, this is still caught by the Throwable handler
                        // below and reported through handleException.
                        throw AssertionError("dispatches is empty for $parsedMetadata")
                    }
                    val toDispatch = dispatches
                        .filter { (dispatch, _) -> !dispatch.shouldSkipDispatch() }

                    if (toDispatch.isEmpty()) {
                        // Nothing left to send; success is not reported for skipped records.
                        if (dispatches.any { (dispatch, _) -> dispatch.isMissingConfigSkip })
                            bridge.handleMissingConfigSkip(xdrExchange, parsedMetadata)
                        else
                            bridge.handleSkip(xdrExchange, parsedMetadata)
                    } else {
                        // The type of the first remaining dispatch alone picks the route for the
                        // whole list.
                        if (toDispatch
                                .first()
                                .first is XdrExchangeBatchDispatch
                        ) {
                            bridge.xdrExchangeBatchProcessor.processInBatch(parsedMetadata, toDispatch)
                        } else {
                            bridge.dispatchExecutor.processAsync(listOf(parsedMetadata),
                                toDispatch.map { (dispatch, _) -> dispatch })
                        }
                        bridge.handleSuccess(xdrExchange)
                    }
                } else {
                    OutboundBridge.log.debug {
                        "record ordering rejected on port=" +
                                xdrExchange.requestMetadata.port +
                                ", for record=" +
                                parsedMetadata.key
                    }
                    bridge.handleOrderingError(xdrExchange)
                }
            } catch (t: Throwable) {
                bridge.handleException(t, xdrExchange)
            } finally {
                if (isLockTaken) {
                    try {
                        // isLockTaken is only set after xdrRecordMetadata is assigned, so the
                        // non-null assertion holds here.
                        bridge.recordOrdering.unlock(xdrExchange.requestMetadata.port, xdrRecordMetadata!!.key)
                    } catch (e: Exception) {
                        // Unlock failures are recorded, not rethrown, so the completion steps
                        // below still run.
                        bridge.errorRegistry.record(e)
                    }
                }
                accessContext.markComplete()
                timerContext.stop()
                // xdrRecordMetadata is still null here when parsing failed.
                bridge.handleCompletion(xdrRecordMetadata, xdrExchange)
            }
        }
    }
}
