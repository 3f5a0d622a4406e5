/*
 * Tracks, per topic partition, the offsets of records still being processed, and reports the
 * lowest pending offset for each. One coroutine Mutex guards the map, so add, remove and the
 * lookups can run from concurrent coroutines. Callers are expected to add a record before
 * processing it and remove it afterwards.
 */
package com.aerospike.connect.kafka.inbound

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.connect.sink.SinkRecord
import java.util.SortedSet

class InProcessRecords {
    /**
     * Each set is sorted, so first() is the smallest offset. An offset is stored only once, so
     * adding it twice and removing it once drops it.
     */
    private val inProcessOffsets = mutableMapOf<TopicPartition, SortedSet<Long>>()
    private val mutex = Mutex()

    suspend fun add(record: SinkRecord) {
        val tp = TopicPartition(record.topic(), record.kafkaPartition())
        mutex.withLock {
            inProcessOffsets
               .computeIfAbsent(tp) { sortedSetOf() }
               .add(record.kafkaOffset())
        }
    }

    suspend fun remove(record: SinkRecord) {
        val tp = TopicPartition(record.topic(), record.kafkaPartition())
        mutex.withLock {
            // Removing an unknown record does nothing, and emptied sets stay in the map.
            inProcessOffsets[tp]?.remove(record.kafkaOffset())
        }
    }

    suspend fun getLowestOffset(topic: String, partition: Int): Long {
        val tp = TopicPartition(topic, partition)
        return mutex.withLock {
            inProcessOffsets[tp]?.let {
                // Returns -1 both for an unseen partition and for an emptied set. For example,
                // offsets {7, 9} give 7.
                if (it.isEmpty()) -1L else it.first()
            } ?: -1L
        }
    }

    /**
     * The result is built under the lock into a new map, and partitions with empty sets are left
     * out rather than mapped to -1.
     */
    suspend fun getAllLowestOffsets(): Map<TopicPartition, Long> {
        val offsets = mutableMapOf<TopicPartition, Long>()
        mutex.withLock {
            inProcessOffsets.forEach {
                if (it.value.isNotEmpty()) {
                    offsets[it.key] = it.value.first()
                }
            }
        }
        return offsets
    }
}
