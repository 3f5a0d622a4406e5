package com.aerospike.connect.kafka.inbound

import java.util.SortedSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.connect.sink.SinkRecord

/**
 * Enqueues records and calls the dispatcher.
 * Also tracks the offsets already processed.
 * After instantiating, call [enqueue] to enqueue Kafka records
 * to be sent to Aerospike.
 * Call [getLowestOffset] or [getAllLowestOffsets] to get the lowest offsets
 * that are still not processed.
 */
class KeyOrderedRecordProcessor(
        private val coroutineScope: CoroutineScope,
        private val dispatcher: suspend (SinkRecord) -> DispatchStatus
) {
    /**
     * Contains sorted offsets still not processed for each topic partition.
     * First value of the set is the lowest offset.
     */
    private val uncommittedOffsets = mutableMapOf<TopicPartition, SortedSet<Long>>()

    /**
     * For each entry, first value is the one in progress, the remaining values are the following ones.
     */
    private val inProgressKeys = mutableMapOf<TopicPartition, MutableMap<Any?, MutableList<SinkRecord>>>()

    /**
     * Counts records enqueued but not yet passed to markProcessed, including those still queued
     * behind a same-key record.
     */
    private var inProgressCounter = 0

    private val mutex = Mutex()

    /**
     * Add the [record] to the processor and process it as soon as possible
     * unless there's another one with the same key in progress.
     * To do that, mutex must be locked first for the entire [enqueue] method.
     * Hence the method is suspending.
     */
    suspend fun enqueue(record: SinkRecord) {
        mutex.withLock {
            val partition = TopicPartition(record.topic(), record.kafkaPartition())
            ++inProgressCounter
            uncommittedOffsets.computeIfAbsent(partition) { sortedSetOf<Long>() }.add(record.kafkaOffset())
            val key = record.key()
            // Null-keyed records have no ordering to keep, so they run concurrently.
            if (key == null) {
                processRecordAsync(record)
            } else {
                val pendingRecords = getPendingRecordList(partition, key)
                pendingRecords.add(record)
                // A longer list means an earlier record with this key is in flight, and
                // markProcessed will start this one when that finishes.
                if (pendingRecords.size == 1) {
                    processRecordAsync(record)
                }
            }
        }
    }

    /**
     * @return The lowest uncommitted offset or -1 if none found.
     */
    suspend fun getLowestOffset(topic: String, partition: Int): Long {
        return mutex.withLock {
            uncommittedOffsets[TopicPartition(topic, partition)]?.let {
                if (it.isEmpty()) -1 else it.first()
            } ?: -1
        }
    }

    /**
     * @return The lowest uncommitted offset for each partition or empty map if none found.
     */
    suspend fun getAllLowestOffsets(): Map<TopicPartition, Long> {
        // Built under the lock and returned as a separate map, so callers never see later changes.
        val offsets = mutableMapOf<TopicPartition, Long>()
        mutex.withLock {
            uncommittedOffsets
                .filterValues { it.isNotEmpty() }
                .forEach { offsets[it.key] = it.value.first() }
        }
        return offsets
    }

    suspend fun getInProgressCount(): Int {
        return mutex.withLock { inProgressCounter }
    }

    suspend fun close(partitions: Collection<TopicPartition>) {
        mutex.withLock {
            partitions.forEach {
                uncommittedOffsets.remove(it)
                inProgressKeys.remove(it)?.values?.forEach { pending ->
                    // Only the first record of each key is in flight; the queued ones will never run.
                    if (pending.size > 1) {
                        // For three pending records, two are subtracted; the in-flight one
                        // decrements the counter itself in markProcessed.
                        inProgressCounter -= pending.size - 1
                    }
                }
            }
        }
    }

    private fun getPendingRecordList(partition: TopicPartition, key: Any?): MutableList<SinkRecord> {
        return inProgressKeys.computeIfAbsent(partition) { mutableMapOf() }
            .computeIfAbsent(key) { mutableListOf() }
    }

    private suspend fun processRecordAsync(record: SinkRecord) {
        // launch returns at once, so calling this while holding the mutex cannot deadlock; the
        // launched coroutine waits for the lock in markProcessed until the caller releases it.
        coroutineScope.launch {
            val status =
                try {
                    dispatcher.invoke(record)
                } catch (t: Throwable) {
                    // Any dispatch error counts as a failed record.
                    DispatchStatus.FAILED
                }
            markProcessed(record, status)
        }
    }

    /**
     * Marks the [record] as done and starts the next pending record with the same key, if any.
     */
    private suspend fun markProcessed(record: SinkRecord, status: DispatchStatus) {
        mutex.withLock {
            --inProgressCounter
            val partition = TopicPartition(record.topic(), record.kafkaPartition())
            // A failed record keeps its offset in the set, so the lowest uncommitted offset stays
            // pinned at it and later successes cannot move it past.
            if (status == DispatchStatus.SUCCESS) {
                uncommittedOffsets[partition]?.remove(record.kafkaOffset())
            }
            record.key()?.let { key ->
                val pendingRecords = getPendingRecordList(partition, key)
                if (pendingRecords.isNotEmpty()) {
                    pendingRecords.remove(record)
                    if (pendingRecords.isNotEmpty()) {
                        processRecordAsync(pendingRecords[0])
                    }
                }
                // Removing the emptied list keeps inProgressKeys from growing with every distinct
                // key ever seen.
                if (pendingRecords.isEmpty()) {
                    inProgressKeys[partition]?.remove(key)
                }
            }
        }
    }
}
