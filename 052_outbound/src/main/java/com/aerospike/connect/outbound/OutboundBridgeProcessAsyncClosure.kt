/*
 * Handles one XDR exchange as a suspend function. It reads the record metadata, takes an ordering
 * lock for the request port and record key, and converts the exchange into dispatches. Those
 * dispatches go either to the batch processor or to the dispatch executor. Each outcome (ordering
 * rejection, skip, success or exception) is reported to the bridge. The finally block releases the
 * lock only if it was acquired, then completes the access context, stops the timer and reports
 * completion; `use` closes the exchange afterwards.
 */
package com.aerospike.connect.outbound

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.converter.XdrExchangeBatchDispatch
import com.aerospike.connect.outbound.delegate.XdrExchange
import com.aerospike.connect.outbound.ratelimiter.ResourceAccessContext
import com.codahale.metrics.Timer
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing a suspend function type lets an instance serve directly as a coroutine body; the
 * scope argument is ignored.
 */
internal class OutboundBridgeProcessAsyncClosure(
  private val xdrExchange: XdrExchange,
  private val bridge: OutboundBridge,
  private val accessContext: ResourceAccessContext,
  private val timerContext: Timer.Context
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    xdrExchange.use { localXdrExchange ->
      var xdrRecordMetadata: XdrRecordMetadata? = null
      var xdrRecordGuardNeeded = false
      try {
        val xdrExchangeConverter = bridge.xdrExchangeConverter
        val metadata =
          xdrExchangeConverter.parseXdrRecordMetadata(localXdrExchange.getInputStream())
        xdrRecordMetadata = metadata
        // A false result means this port and key cannot be locked now, and the exchange is
        // rejected instead of waiting.
        xdrRecordGuardNeeded =
          bridge.recordOrdering.tryLock(
            localXdrExchange.requestMetadata.port, metadata.key)
        if (!xdrRecordGuardNeeded) {
          OutboundBridge.log.debug {
            "record ordering rejected on port=${localXdrExchange.requestMetadata.port}, for record=${metadata.key}"
          }
          bridge.handleOrderingError(localXdrExchange)
          return
        }
        val dispatches = xdrExchangeConverter.parse(localXdrExchange, metadata)
        if (dispatches.isEmpty()) {
          throw AssertionError("dispatches is empty for $metadata")
        }
        // Only the first element of each pair is checked and later dispatched.
        val validDispatches = dispatches.filter { !it.first.shouldSkipDispatch() }
        if (validDispatches.isEmpty()) {
          // When every dispatch is skipped, a missing-config skip is reported in preference to a
          // plain skip.
          if (dispatches.any { it.first.isMissingConfigSkip() }) {
            bridge.handleMissingConfigSkip(localXdrExchange, metadata)
          } else {
            bridge.handleSkip(localXdrExchange, metadata)
          }
          return
        } else if (validDispatches.first().first is XdrExchangeBatchDispatch) {
          bridge.xdrExchangeBatchProcessor.processInBatch(metadata, validDispatches)
        } else {
          val batcher = bridge.dispatchExecutor
          batcher.processAsync(listOf(metadata), validDispatches.map { it.first })
        }
        bridge.handleSuccess(localXdrExchange)
      } catch (th: Throwable) {
        // Catching Throwable also routes the empty-dispatch AssertionError to the exception
        // handler.
        bridge.handleException(th, localXdrExchange)
      } finally {
        // Release the record lock only if it was acquired above.
        try {
          if (xdrRecordGuardNeeded) {
            bridge.recordOrdering.unlock(
              localXdrExchange.requestMetadata.port, xdrRecordMetadata!!.key)
          }
        } catch (e: Exception) {
          // Unlock failures are recorded so the remaining cleanup still runs.
          bridge.errorRegistry.record(e)
        }
        // These steps run on every path, including the early returns.
        accessContext.markComplete()
        timerContext.stop()
        bridge.handleCompletion(xdrRecordMetadata, localXdrExchange)
      }
    }
  }
}
