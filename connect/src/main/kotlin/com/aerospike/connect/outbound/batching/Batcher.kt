/*
 * Groups outbound records into per-route batches and sends each batch in one formatted dispatch.
 * processAsync adds a record to the batch of every route it has and returns one deferred per
 * route. A batch that reaches the record or byte limit is removed under the mutex and sent on the
 * scope. A ticker flow, started by the first record, sweeps out batches older than the interval.
 * send formats and dispatches a batch, then completes every item's deferred with the outcome.
 */
package com.aerospike.connect.outbound.batching

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.outbound.OutboundDispatcher
import com.aerospike.connect.outbound.converter.XdrExchangeBatchDispatch
import com.aerospike.connect.outbound.converter.XdrExchangeDispatch
import com.aerospike.connect.outbound.format.BatchFormatter
import com.aerospike.connect.outbound.format.BytesOutboundRecord
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.routing.OutboundRoute
import jakarta.inject.Inject
import jakarta.inject.Named
import jakarta.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Collects the records of one dispatch configuration into batches per route, and sends a batch, formatted
 * by the configured [BatchFormatter], when it holds `max-records` records or `max-bytes` payload bytes, or
 * when its `batch-interval` has passed. Each record's deferred completes when its batch is sent.
 */
@Singleton
class Batcher @Inject constructor(
    private val batchFormatter: BatchFormatter<OutboundMetadata>,
    private val batchingConfig: BatchingConfig,
    private val outboundDispatcher: OutboundDispatcher,
    private val batchTickerFlow: BatchTickerFlow,
    @Named("com.aerospike.connect.outbound.inject.OutboundGuiceModule.GLOBAL_SCOPE_COROUTINE_DISPATCHER")
    executor: ExecutorCoroutineDispatcher,
) : AutoCloseable {
    /**
     * An optional binding: when no BatchFilter is bound, every record is batched.
     */
    @com.google.inject.Inject(optional = true)
    private var batchFilter: BatchFilter? = null

    /**
     * Batch state is touched only under the mutex until the batch is removed from the map;
     * startMillis is the creation time that the interval is measured from.
     */
    private class Batch(val startMillis: Long) {
        val items = mutableListOf<InternalBatchItem<OutboundMetadata>>()
        val requests = mutableListOf<XdrRecordMetadata>()
        var bytes = 0L
    }

    /**
     * The SupervisorJob keeps one failing launch from cancelling the ticker and the other sends.
     */
    private val scope = CoroutineScope(executor + SupervisorJob())
    private val mutex = Mutex()
    private val batches = mutableMapOf<OutboundRoute<*>, Batch>()
    /**
     * Read and set only under the mutex, so the ticker flow is collected once.
     */
    private var ticking = false

    suspend fun processAsync(dispatch: XdrExchangeDispatch, xdrRecordMetadata: XdrRecordMetadata): List<Deferred<Unit>> {
        // A filtered-out record gets no deferreds, so callers have nothing to wait on for it.
        if (batchFilter?.shouldInclude(xdrRecordMetadata) == false) {
            log.debug { "record $xdrRecordMetadata left out of the batch" }
            return emptyList()
        }
        // The cast throws for any dispatch that is not a batch dispatch.
        val internalCNR = (dispatch as XdrExchangeBatchDispatch).internalCNR
        val full = mutableListOf<Pair<OutboundRoute<*>, Batch>>()
        val deferreds = mutex.withLock {
            startTicking()
            dispatch.dispatchRoutes.map { (route, record) ->
                val batch = batches.getOrPut(route) { Batch(System.currentTimeMillis()) }
                val item = InternalBatchItem(internalCNR, record, CompletableDeferred(), route)
                batch.items += item
                batch.requests += xdrRecordMetadata
                // Records without a byte payload add 0 bytes. With a 1000-byte limit and 400-byte
                // payloads, the third record fills the batch at 1200 bytes.
                batch.bytes += (record as? BytesOutboundRecord<*>)?.payload?.map { it.size }?.orElse(0) ?: 0
                if (batch.items.size >= batchingConfig.maxRecordsInBatch ||
                    batch.bytes >= batchingConfig.maxBatchSizeInBytes
                ) {
                    // Removed under the lock, so the next record starts a new batch and the ticker
                    // cannot send this one too.
                    batches.remove(route)
                    full += route to batch
                }
                item.asyncJob
            }
        }
        // Sends start after the lock is released, so formatting and dispatch do not block other
        // records.
        full.forEach { (route, batch) -> scope.launch { send(route, batch) } }
        return deferreds
    }

    private suspend fun startTicking() {
        if (ticking) return
        ticking = true
        val ticks = batchTickerFlow.getTickerFlow(this)
        scope.launch { ticks.collect { sendExpired() } }
    }

    private suspend fun sendExpired() {
        val now = System.currentTimeMillis()
        val expired = mutex.withLock {
            // With a 5000 ms interval, a batch started at t=1000 is sent by the first tick at or
            // after t=6000, unless a size limit sent it first.
            batches.filterValues { now - it.startMillis >= batchingConfig.batchIntervalMillis }.onEach {
                batches.remove(it.key)
            }
        }
        // Expired batches are sent one after another on the ticker's coroutine, outside the lock.
        expired.forEach { (route, batch) -> send(route, batch) }
    }

    private suspend fun send(route: OutboundRoute<*>, batch: Batch) {
        try {
            batchFormatter.format(batch.items).forEach { record ->
                outboundDispatcher.dispatch(batch.requests, record, route)
            }
            batch.items.forEach { it.asyncJob.complete(Unit) }
        } catch (e: Exception) {
            log.debug(e) { "batch of ${batch.items.size} records to $route failed" }
            // One exception fails every record of the batch, even if some of its formatted records
            // were already dispatched.
            batch.items.forEach { it.asyncJob.completeExceptionally(e) }
        }
    }

    override fun close() {
        // Cancelling the scope stops the ticker and any sends still running.
        scope.cancel()
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
