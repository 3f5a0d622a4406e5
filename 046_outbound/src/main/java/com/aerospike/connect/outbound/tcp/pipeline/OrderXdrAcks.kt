package com.aerospike.connect.outbound.tcp.pipeline

import ch.qos.logback.classic.Level
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.codahale.metrics.ExponentiallyDecayingReservoir
import com.codahale.metrics.Histogram
import com.codahale.metrics.MetricRegistry
import com.google.inject.name.Named
import jakarta.inject.Inject
import java.util.PriorityQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Ensures that acks are sent out in the correct order.
 *
 * If it receives items out of order (say third, then first), it will hold on to them
 * until the gap is filled. When it is, it pushes the gap items and the items that followed them.
 */
class OrderXdrAcks @Inject constructor(
    @Named("com.aerospike.connect.outbound.tcp.pipeline.XdrAckWriter.ORDER_ACKS_DISPATCHER")
    private val dispatcher: ExecutorCoroutineDispatcher,
    metricRegistry: AerospikeMetricRegistry
) {
    private val coroutineScope = CoroutineScope(dispatcher + SupervisorJob())

    /**
     * Because the channel is unlimited, send never suspends and fails only once the channel is
     * closed.
     */
    val acks = Channel<XdrAckItem?>(Channel.UNLIMITED)

    private val acksHist = metricRegistry.histogram(
        "acks-size",
        MetricRegistry.MetricSupplier { Histogram(ExponentiallyDecayingReservoir()) },
        false,
        logLevel = Level.DEBUG
    )

    private val tickerChannel = ticker(100, 100)

    private var nextIndex = 0L
    private val nextIndexMutex = Mutex()

    // Number of buckets, each guarded by its own mutex; an index maps to bucket (index % numMutexes).
    private val numMutexes = 4
    /**
     * Each bucket is a min-heap by index. The comparator reduces the Long difference to its sign
     * because a Comparator must return an Int.
     */
    private val buckets = (0 until numMutexes).map {
        Mutex() to PriorityQueue<XdrAckItem> { o1, o2 ->
            val x = o1.index - o2.index
            when {
                x > 0 -> 1
                x < 0 -> -1
                else -> 0
            }
        }
    }

    init {
        coroutineScope.launch {
            flushAcksToChannel()
        }
    }

    private suspend fun flushAcksToChannel() {
        for (tick in tickerChannel) {
            // Retries the drain on every tick, so items left behind when concurrent adds race are
            // still flushed.
            triggerAckSend()
            // A null is sent every tick, even when nothing was acked, so the consumer wakes at
            // least every 100 ms.
            acks.send(null)
        }
    }

    /**
     * Add an item in. This will be sent out in order once all the previous items are sent out.
     */
    suspend fun add(item: XdrAckItem) {
        log.trace { "${item.logName} adding record" }
        addRecord(item)
        triggerAckSend()
    }

    private suspend fun triggerAckSend() {
        val ackableRecords = drainAckableRecords()

        if (ackableRecords.isNotEmpty()) {
            log.trace {
                "${ackableRecords[0].logName} acking ${ackableRecords.size} records - ${ackableRecords.map { it.index }}"
            }
            acksHist.update(ackableRecords.size)
            sendToAckChannel(ackableRecords)
            // Drained items are already out of their buckets, so advancing afterwards cannot emit
            // an item twice.
            setNextIndex(ackableRecords.last().index + 1)
        }
    }

    /**
     * Removes and returns the consecutive items starting at the next expected index.
     */
    private suspend fun drainAckableRecords(): MutableList<XdrAckItem> {
        val acks = mutableListOf<XdrAckItem>()
        // With nextIndex 5 and items 5, 6 and 8 held, this drains 5 and 6, stops at the gap at 7,
        // and nextIndex becomes 7.
        var lookFor = getNextIndex()

        while (true) {
            val (mutex, bucket) = getBucket(lookFor)

            val index = mutex.withLock {
                // Only the head is checked. Every index in this bucket shares the same remainder,
                // so if lookFor is present, it is the smallest entry.
                if (bucket.isNotEmpty() && bucket.peek().index == lookFor) {
                    bucket.remove()
                } else {
                    null
                }
            }

            val nextRecord = index
            if (nextRecord != null) {
                acks.add(nextRecord)
                lookFor++
            } else {
                break
            }
        }
        return acks
    }

    /**
     * Send these to the ack channel.
     *
     * If an exception is encountered, the ack channel is closed and the remaining items are closed
     * without being sent.
     */
    private suspend fun sendToAckChannel(ackItems: MutableList<XdrAckItem>) {
        var exceptionHit: Exception? = null
        for (ackItem in ackItems) {
            // After the first failure, the rest are closed instead of sent, keeping the order
            // intact.
            if (exceptionHit != null) {
                log.trace { "${ackItem.logName} sending to ack channel failed, error: ${exceptionHit?.cause?.message ?: exceptionHit?.message}" }
                ackItem.close()
                continue
            }

            log.trace { "${ackItem.logName} sending to ack channel" }
            try {
                acks.send(ackItem)
                log.trace { "${ackItem.logName} sending to ack channel success" }
            } catch (e: Exception) {
                log.debug { "${ackItem.logName} sending to ack channel failed, error: ${e.cause?.message ?: e.message}" }
                exceptionHit = e
                ackItem.close()
                closeAckChannelExceptionally(e)
            }
        }
    }

    fun closeAckChannelExceptionally(cause: Throwable?) {
        log.trace { "closing ack channel $acks" }
        acks.close(cause)
        // Stops the ticker and cancels the scope so the flush loop ends with the channel.
        tickerChannel.cancel()
        try {
            coroutineScope.cancel()
        } catch (e: Exception) { }
        log.trace { "closed ack channel $acks" }
    }

    private suspend fun getNextIndex() = nextIndexMutex.withLock { this.nextIndex }

    private suspend fun setNextIndex(index: Long) {
        nextIndexMutex.withLock { this.nextIndex = index }
    }

    private suspend fun addRecord(item: XdrAckItem) {
        val (mutex, bucket) = getBucket(item)
        mutex.withLock { bucket.add(item) }
    }

    private fun getBucket(item: XdrAckItem) = getBucket(item.index)

    private fun getBucket(index: Long): Pair<Mutex, PriorityQueue<XdrAckItem>> {
        // Index 9 maps to bucket 1, alongside 1, 5 and 13. A negative index gives a negative
        // remainder, which is not a valid bucket, so indexes must be non-negative.
        val bucketId = (index % numMutexes).toInt()
        return buckets[bucketId]
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
