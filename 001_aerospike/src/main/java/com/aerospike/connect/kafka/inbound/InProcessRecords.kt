/*
 * Tracks, for each Kafka topic-partition, the offsets of sink records that are still being
 * processed, so the lowest unfinished offset can be reported. Callers pair add and remove around
 * each record's processing, and one coroutine Mutex guards every access to the shared map.
 */
package com.aerospike.connect.kafka.inbound

import java.util.SortedSet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.connect.sink.SinkRecord

class InProcessRecords {

    /**
     * Sorted sets keep the smallest offset first. Sets emptied by remove stay in the map.
     */
    private val inProcessOffsets = mutableMapOf<TopicPartition, SortedSet<Long>>()
    private val mutex = Mutex()

    suspend fun add(record: SinkRecord) {
        val tp = TopicPartition(record.topic(), record.kafkaPartition())

        mutex.withLock {
            val offsets = inProcessOffsets.computeIfAbsent(tp) {
                sortedSetOf()
            }
            offsets.add(record.kafkaOffset())
        }
    }

    suspend fun remove(record: SinkRecord) {
        val tp = TopicPartition(record.topic(), record.kafkaPartition())

        mutex.withLock {
            // Removing a record from a partition that was never added is a no-op.
            val offsets = inProcessOffsets[tp] ?: return
            offsets.remove(record.kafkaOffset())
        }
    }

    suspend fun getLowestOffset(topic: String, partition: Int): Long {
        val tp = TopicPartition(topic, partition)
        return mutex.withLock {
            // Returns -1 both for a partition never seen and for one whose in-flight set is now
            // empty.
            val offsets = inProcessOffsets[tp] ?: return -1L
            if (offsets.isEmpty()) -1L
            else offsets.first()
        }
    }

    suspend fun getAllLowestOffsets(): Map<TopicPartition, Long> {
        return mutex.withLock {
            val out = mutableMapOf<TopicPartition, Long>()
            // Partitions with no in-flight offsets are left out of the result, so only partitions
            // with pending work appear.
            inProcessOffsets
                .filter { it.value.isNotEmpty() }
                .forEach {
                    out[it.key] = it.value.first()
                }
            out
        }
    }
}
