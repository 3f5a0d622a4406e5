/*
 * Releases XDR ack items in strict index order, however out of order they arrive. Callers pass
 * items to add, which files each one into one of four mutex-guarded priority queues keyed by index
 * modulo four. Then, and also on every 100 ms tick, the code drains the run of consecutive indexes
 * that starts at nextIndex and sends it to the acks channel. Once a send fails, the channel is
 * closed with that cause and the pending items in that batch are closed.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import ch.qos.logback.classic.Level
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.codahale.metrics.ExponentiallyDecayingReservoir
import com.codahale.metrics.Histogram
import com.google.inject.name.Named
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mu.KotlinLogging
import java.util.PriorityQueue
import javax.inject.Inject

class OrderXdrAcks @Inject constructor(
        @Named("com.aerospike.connect.outbound.tcp.pipeline.XdrAckWriter.ORDER_ACKS_DISPATCHER")
        private val dispatcher: ExecutorCoroutineDispatcher,
        metricRegistry: AerospikeMetricRegistry
) {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the scope itself.
     */
    private val coroutineScope = CoroutineScope(dispatcher + SupervisorJob())

    /**
     * Consumers read ordered acks here. UNLIMITED capacity means send only fails once the channel
     * is closed, not because it is full.
     */
    val acks = Channel<XdrAckItem>(Channel.UNLIMITED)

    private val acksHist = metricRegistry.histogram(
            "acks-size",
            { Histogram(ExponentiallyDecayingReservoir()) },
            false,
            logLevel = Level.DEBUG
    )

    /**
     * Emits every 100 ms after a 100 ms initial delay, so held items are retried even when no new
     * add arrives.
     */
    private val tickerChannel = ticker(100, 100)
    private var nextIndex: Long = 0
    private val nextIndexMutex = Mutex()

    private val numMutexes = 4
    private val buckets =
            List(numMutexes) {
                // Comparing signs instead of returning the Long difference avoids overflow when
                // that difference is narrowed to Int.
                Pair(Mutex(), PriorityQueue<XdrAckItem> { o1, o2 ->
                    val x = o1.index - o2.index
                    if (x > 0) 1 else if (x < 0) -1 else 0
                })
            }

    init {
        coroutineScope.launch {
            flushAcksToChannel()
        }
    }

    /**
     * Runs until tickerChannel is cancelled by closeAckChannelExceptionally.
     */
    private suspend fun flushAcksToChannel() {
        for (ticker in tickerChannel) {
            triggerAckSend()
        }
    }

    suspend fun add(item: XdrAckItem) {
        log.trace { "enqueuing item ${item.index}" }
        addRecord(item)
        triggerAckSend()
    }

    private suspend fun triggerAckSend() {
        val ackItems = drainAckableRecords()
        if (ackItems.isEmpty()) return
        log.trace { "flushing acks ${ackItems.first().index}" }
        acksHist.update(ackItems.size)
        sendToAckChannel(ackItems)
        // Advances past the last index drained, e.g. a batch 5..7 sets nextIndex to 8.
        setNextIndex(ackItems.last().index + 1)
    }

    /**
     * Stops at the first gap. With nextIndex 5 and queued indexes 5, 6 and 8, it returns 5 and 6,
     * and 8 stays queued until 7 arrives. Returning inside withLock still releases the mutex.
     */
    private suspend fun drainAckableRecords(): MutableList<XdrAckItem> {
        val ackItems = mutableListOf<XdrAckItem>()
        var nextToFind = getNextIndex()
        while (true) {
            val bucket = getBucket(nextToFind)
            var result : XdrAckItem? = null
            bucket.first.withLock {
                if (bucket.second.isEmpty()) return ackItems
                // The head is the smallest index in that bucket, so if it is not nextToFind, the
                // wanted item has not arrived yet.
                if (bucket.second.peek().index != nextToFind) return ackItems
                result = bucket.second.remove()
            }
            ackItems.add(result ?: return ackItems)
            nextToFind++
        }
    }

    private suspend fun sendToAckChannel(ackItems: MutableList<XdrAckItem>) {
        var ex : Exception? = null
        // After the first failure, every later item is closed without sending, so each item is
        // either sent or closed.
        listOfAckItems@ for (item in ackItems) {
            if (ex != null) {
                log.trace { "skipping ack item ${item.index} due to exception: $ex" }
                item.close()
                continue@listOfAckItems
            }
            log.trace { "sending ack item ${item.index}" }
            try {
                acks.send(item)
                log.trace { "sent ack item ${item.index}" }
            } catch (e: Exception) {
                log.debug { "failed to send ack item ${item.index} due to exception: $e" }
                ex = e
                item.close()
                closeAckChannelExceptionally(e)
            }
        }
    }

    /**
     * A null cause closes the channel normally. Cancelling the scope also stops the ticker loop.
     */
    fun closeAckChannelExceptionally(cause: Exception?) {
        log.trace { "closing ack channel $acks" }
        acks.close(cause)
        tickerChannel.cancel()
        try {
            coroutineScope.cancel()
        } catch (_: Exception) {
        }
        log.trace { "closed ack channel $acks" }
    }

    private suspend fun getNextIndex(): Long {
        return nextIndexMutex.withLock {
            nextIndex
        }
    }

    private suspend fun setNextIndex(value: Long) {
        nextIndexMutex.withLock {
            nextIndex = value
        }
    }

    private suspend fun addRecord(item : XdrAckItem) {
        val bucket = getBucket(item)
        bucket.first.withLock {
            bucket.second.add(item)
        }
    }

    private fun getBucket(item: XdrAckItem) : Pair<Mutex, PriorityQueue<XdrAckItem>> {
        return getBucket(item.index)
    }

    private fun getBucket(index: Long) : Pair<Mutex, PriorityQueue<XdrAckItem>> {
        // Buckets are chosen by index modulo four, so index 10 lands in bucket 2. Consecutive
        // indexes therefore spread across all four locks.
        return buckets[(index % numMutexes).toInt()]
    }
}
