/*
 * Lazily builds one shared Kafka producer with byte-array keys and values, and hands it to every
 * caller of get. A mutex guards creation, while already-built producers are returned without
 * locking. Callers that see the producer fail pass it to invalidate. If it is still the shared
 * one, invalidate clears the reference so the next get builds a fresh producer. Invalidated
 * producers are queued on a bounded channel and closed one at a time on a single background
 * thread, away from the caller.
 */
package com.aerospike.connect.kafka.outbound.connection

import com.aerospike.connect.kafka.outbound.config.KafkaOutboundConfig
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.ConnectionMetric
import com.aerospike.connect.metrics.ConnectionMetricFactory
import jakarta.inject.Inject
import jakarta.inject.Singleton
import java.time.Duration
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.common.serialization.ByteArraySerializer

/**
 * Creates and shares a single [KafkaProducer]; invalidated producers are
 * closed asynchronously.
 */
@Singleton
internal class KafkaProducerFactory @Inject constructor(
    private val config: KafkaOutboundConfig,
    connectionMetricFactory: ConnectionMetricFactory,
) {
    private val connectionMetric: ConnectionMetric =
        connectionMetricFactory.createConnectionMetric("kafka-producers")
    private var kafkaProducer: KafkaProducer<ByteArray, ByteArray>? = null
    private val mutex = Mutex()

    private val toCloseContext = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
    private val toCloseScope = CoroutineScope(toCloseContext + SupervisorJob())
    /**
     * Capacity 10: once ten producers await closing, invalidate suspends in send until the closer
     * takes one.
     */
    private val toClose = Channel<KafkaProducer<ByteArray, ByteArray>>(10)

    private suspend fun closeProducers() {
        // Runs until the channel is closed; a failing close is only logged, so later producers
        // still get closed.
        for (producer in toClose) {
            try {
                producer.close(closeTimeout)
            } catch (e: Exception) {
                log.error(e) { "error closing producer $producer" }
            }
        }
    }

    init {
        // Launched at construction so the channel has a consumer before any invalidate runs.
        toCloseScope.launch { closeProducers() }
    }

    /**
     * Racing callers may all miss the fast path, but the re-check under the lock creates only one
     * producer.
     */
    suspend fun get(): KafkaProducer<ByteArray, ByteArray> {
        val producer = kafkaProducer
        if (producer != null) {
            return producer
        }
        mutex.withLock {
            if (kafkaProducer == null) {
                kafkaProducer = createProducer()
                connectionMetric.connectionCreated()
            }
            return kafkaProducer!!
        }
    }

    suspend fun invalidate(producer: KafkaProducer<ByteArray, ByteArray>) {
        log.info { "invalidating producer $producer" }
        mutex.withLock {
            // An identity check keeps a stale producer from clearing a newer one, and the closed
            // metric moves only for the current producer.
            if (producer === kafkaProducer) {
                kafkaProducer = null
                connectionMetric.connectionClosed()
            }
        }
        // Sent after releasing the lock, so a full channel never holds the mutex and blocks get.
        toClose.send(producer)
    }

    private fun createProducer(): KafkaProducer<ByteArray, ByteArray> {
        log.info { "creating a new producer" }

        return KafkaProducer(
            config.kafkaProducerProps,
            ByteArraySerializer(),
            ByteArraySerializer(),
        )
    }

    companion object {
        private val log = KotlinLogging.logger {}
        private val closeTimeout = Duration.ofSeconds(5)
    }
}
