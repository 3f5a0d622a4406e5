/*
 * Releases acknowledgement items into the acks channel strictly in consecutive index order,
 * starting from index 0, even when they arrive out of order. Each added item goes into one of four
 * mutex-guarded priority queues chosen by index modulo four. After every add, and on each 100 ms
 * tick of a background coroutine, a drain walks from nextIndex, taking each queue head that
 * matches the expected index and stopping at the first gap. The run is sent to the channel and
 * nextIndex advances past it. If a send fails, the channel is closed with the cause, and the
 * ticker and the scope are cancelled.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import ch.qos.logback.classic.Level
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.codahale.metrics.ExponentiallyDecayingReservoir
import com.codahale.metrics.Histogram
import com.google.inject.name.Named
import jakarta.inject.Inject
import java.util.PriorityQueue
import kotlin.math.sign
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mu.KotlinLogging

@Suppress("OPT_IN_USAGE")
class OrderXdrAcks @Inject constructor(
    @Named("com.aerospike.connect.outbound.tcp.pipeline.XdrAckWriter.ORDER_ACKS_DISPATCHER")
    private val dispatcher: ExecutorCoroutineDispatcher,
    metricRegistry: AerospikeMetricRegistry,
) {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    private val coroutineScope = CoroutineScope(dispatcher + SupervisorJob())
    /**
     * Unbounded capacity, so sends do not wait on a slow consumer; readers also receive null
     * entries, one per tick.
     */
    val acks = Channel<XdrAckItem?>(Int.MAX_VALUE)
    private val acksHist = metricRegistry.histogram("acks-size", {
        Histogram(ExponentiallyDecayingReservoir())
    }, false, logLevel = Level.DEBUG)
    /**
     * Fires every 100 ms after an initial 100 ms delay and drives the periodic flush.
     */
    private val tickerChannel: ReceiveChannel<Unit> = ticker(100, 100)

    /**
     * Index of the next item that may be released; nothing is released until the item with index 0
     * is added.
     */
    private var nextIndex: Long = 0
    private val nextIndexMutex = Mutex()

    private val numMutexes = 4

    // N buckets = index % N
    private val buckets: List<Pair<Mutex, PriorityQueue<XdrAckItem>>> = List(numMutexes) {
        Pair(Mutex(), PriorityQueue(::compareByIndex))
    }

    init {
        coroutineScope.launch {
            flushAcksToChannel()
        }
    }

    private suspend fun flushAcksToChannel() {
        for (tick in tickerChannel) {
            triggerAckSend()
            // Sent after every tick, whether or not anything was drained.
            acks.send(null)
        }
    }

    suspend fun add(item: XdrAckItem) {
        log.trace { "${item.logName} adding record" }
        addRecord(item)
        triggerAckSend()
    }

    private suspend fun triggerAckSend() {
        val ackable = drainAckableRecords()
        if (ackable.isEmpty()) {
            return
        }

        log.trace {
            val indexes = ackable.map { it.index }
            "${ackable[0].logName} acking ${ackable.size} records - $indexes"
        }

        acksHist.update(ackable.size)

        sendToAckChannel(ackable)
        // Advances only after the sends, to one past the last released index.
        setNextIndex(ackable.last().index + 1)
    }

    /**
     * Example: with nextIndex 5 and items 5, 6 and 8 queued, this takes 5 and 6, then stops
     * because the head of bucket 3 is 8, not 7.
     */
    private suspend fun drainAckableRecords() = mutableListOf<XdrAckItem>().also { ackable ->
        var index = getNextIndex()
        while (true) {
            val (mutex, bucket) = getBucket(index)
            val xdrAckItem = mutex.withLock {
                if (bucket.isNotEmpty() && bucket.peek().index == index) {
                    bucket.remove()
                } else null
            } ?: break
            ackable.add(xdrAckItem)
            index++
        }
    }

    private suspend fun sendToAckChannel(ackItems: List<XdrAckItem>) {
        var ex: Exception? = null
        for (ackItem: XdrAckItem in ackItems) {
            // Once a send has failed, the remaining items are closed without being sent.
            if (ex != null) {
                log.trace { "${ackItem.logName} sending to ack channel failed, error: " + (ex?.cause?.message ?: ex?.message) }
                ackItem.close()
                continue
            }

            log.trace { "${ackItem.logName} sending to ack channel" }
            try {
                acks.send(ackItem)
                log.trace { "${ackItem.logName} sending to ack channel success" }
            } catch (e: Exception) {
                ex = e
                log.debug { "${ackItem.logName} sending to ack channel failed, error: " + (e.cause?.message ?: e.message) }
                ackItem.close()
                closeAckChannelExceptionally(e)
            }
        }
    }

    fun closeAckChannelExceptionally(cause: Throwable?) {
        log.trace { "closing ack channel $acks" }
        acks.close(cause)
        tickerChannel.cancel()
        try {
            // Exceptions from cancelling the scope are swallowed.
            coroutineScope.cancel()
        } catch (e: Exception) {
        }
        log.trace { "closed ack channel $acks" }
    }

    private suspend fun getNextIndex(): Long {
        nextIndexMutex.withLock {
            return nextIndex
        }
    }

    private suspend fun setNextIndex(index: Long) {
        nextIndexMutex.withLock {
            nextIndex = index
        }
    }

    private suspend fun addRecord(item: XdrAckItem) {
        val (mutex, bucket) = getBucket(item)
        mutex.withLock {
            bucket.add(item)
        }
    }

    private fun getBucket(item: XdrAckItem): Pair<Mutex, PriorityQueue<XdrAckItem>> {
        return getBucket(item.index)
    }

    private fun getBucket(index: Long): Pair<Mutex, PriorityQueue<XdrAckItem>> {
        return buckets[(index % numMutexes).toInt()]
    }

    /**
     * Reduces the Long difference to -1, 0 or 1 for use as the comparator result.
     */
    private fun compareByIndex(first: XdrAckItem, second: XdrAckItem) = (first.index - second.index).sign
}
