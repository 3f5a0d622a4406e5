/*
 * Reorders XDR ack items that may arrive out of order, so that they go out on the acks channel in
 * unbroken message-index order. Each item is put in one of four mutex-guarded priority queues,
 * picked by index modulo four. After each add, and on each 100 ms tick of a background coroutine,
 * the queues are drained from the shared next index for as long as the indexes follow on without a
 * gap. Drained items are sent, and the next index then moves past the last one sent.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import ch.qos.logback.classic.Level
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.google.inject.name.Named
import java.util.PriorityQueue
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mu.KotlinLogging

/**
 * Accepts XDR ack items and passes them on to the ack channel in the order
 * of their message indexes.
 *
 * @param dispatcher Dispatcher for the ack flushing coroutine
 */
class OrderXdrAcks @Inject constructor(
    @Named("com.aerospike.connect.outbound.tcp.pipeline.XdrAckWriter.ORDER_ACKS_DISPATCHER") private val dispatcher: ExecutorCoroutineDispatcher,
    metricRegistry: AerospikeMetricRegistry
) {
    /**
     * Capacity Int.MAX_VALUE makes the buffer unlimited, so sends do not wait for space; they
     * throw only once the channel is closed.
     */
    val acks = Channel<XdrAckItem>(Int.MAX_VALUE)
    private val acksHist = metricRegistry.histogram("acks-size", Level.DEBUG)

    // Flush ack channel buffer periodically.
    @Suppress("EXPERIMENTAL_API_USAGE")
    private val tickerChannel = ticker(100, 100)

    /**
     * Starts at 0, so nothing is drained until the item with index 0 has been added.
     */
    private var nextIndex = 0L
    private val nextIndexMutex = Mutex()

    private val numMutexes = 4
    /**
     * Consecutive indexes rotate through the buckets, so one drain takes each bucket's lock in
     * turn instead of holding a single lock. For example, index 6 lands in bucket 2.
     */
    private val buckets = (0 until numMutexes).map {
        Mutex() to PriorityQueue<XdrAckItem>(Comparator { first, second ->
            first.record.index.compareTo(second.record.index)
        })
    }

    init {
        CoroutineScope(dispatcher).launch {
            flushAcksToChannel()
        }
    }

    internal suspend fun flushAcksToChannel() {
        // The loop ends when closeAckChannelExceptionally cancels the ticker.
        for (tick in tickerChannel) {
            triggerAckSend()
        }
    }

    /**
     * This function adds a record to the PriorityQueue based on message index.
     * Once its done it tries to drain records from the priority queue into the
     * acks channel.
     */
    suspend fun add(item: XdrAckItem) {
        log.trace { "adding $item" }
        addRecord(item)
        triggerAckSend()
    }

    internal suspend fun triggerAckSend() {
        val ackableRecords = drainAckableRecords()

        if (ackableRecords.isEmpty()) {
            return
        }

        log.trace { "sending ${ackableRecords.size} acks" }

        acksHist.update(ackableRecords.size)

        sendToAckChannel(ackableRecords)

        // For example, if indexes 5, 6 and 7 were drained, the next index becomes 8.
        var newNextIndex = ackableRecords.last().record.index + 1

        setNextIndex(newNextIndex)
    }

    /**
     * Removes from the priority queues the records whose message indexes
     * follow on without gaps from the next index, in index order.
     */
    internal suspend fun drainAckableRecords(): List<XdrAckItem> {
        val list = mutableListOf<XdrAckItem>()
        var nextIndex = getNextIndex()

        while (true) {
            val (mutex, queue) = getBucket(nextIndex)
            var nextItem: XdrAckItem? = null
            mutex.withLock {
                // Only the head is checked, because the queue is ordered by index. With next index
                // 9 and head 13, the run stops and the items collected so far are returned.
                if (queue.isNotEmpty() && queue.peek().record.index == nextIndex) {
                    nextItem = queue.remove()
                }
            }

            if (nextItem == null) {
                return list
            } else {
                list.add(nextItem!!)
                nextIndex++
            }
        }
    }

    internal suspend fun sendToAckChannel(records: List<XdrAckItem>) {
        var exception: Exception? = null

        for (item in records) {
            val record = item.record
            // After the first failed send, the later items are closed instead of sent.
            if (exception != null) {
                // If sending fails, close the remaining records in the list.
                val cause = exception
                log.trace { "skipping $record after failure $cause" }
                item.close()
                continue
            }

            log.trace { "sending $record" }

            try {
                acks.send(item)
                log.trace { "sent $record" }
            } catch (e: Exception) {
                log.debug { "failed to send $record: $e" }
                exception = e
                item.close()
                // Closing with the cause also stops the periodic flushing, so later drains stop
                // sending.
                closeAckChannelExceptionally(e)
            }
        }
    }

    fun closeAckChannelExceptionally(cause: Exception?) {
        log.trace { "closing ack channel $acks" }
        acks.close(cause)
        tickerChannel.cancel()
        log.trace { "closed ack channel $acks" }
    }

    companion object {
        internal val log = KotlinLogging.logger {}
    }

    internal suspend fun getNextIndex(): Long {
        return nextIndexMutex.withLock {
            nextIndex
        }
    }

    internal suspend fun setNextIndex(index: Long) {
        nextIndexMutex.withLock {
            nextIndex = index
        }
    }

    internal suspend fun addRecord(item: XdrAckItem) {
        val (mutex, queue) = getBucket(item)
        mutex.withLock {
            queue.add(item)
        }
    }

    private fun getBucket(item: XdrAckItem) =
        getBucket(item.record.index)

    private fun getBucket(index: Long): Pair<Mutex, PriorityQueue<XdrAckItem>> {
        // This maps an index to the bucket that addRecord and drainAckableRecords both use for it.
        return buckets[(index % numMutexes).toInt()]
    }
}
