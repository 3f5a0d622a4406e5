package com.aerospike.connect.kafka.outbound.connection

import com.aerospike.connect.kafka.outbound.config.KafkaOutboundConfig
import com.aerospike.connect.metrics.ConnectionMetricFactory
import java.time.Duration
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mu.KotlinLogging
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.common.serialization.ByteArraySerializer

/**
 * Singleton like class for providing Kafka Producer.
 */
@Singleton
class KafkaProducerFactory @Inject constructor(
    private val config: KafkaOutboundConfig,
    connectionMetricFactory: ConnectionMetricFactory,
) {
    companion object {
        private val log = KotlinLogging.logger {}
        private val closeTimeout = Duration.ofSeconds(5)
    }
    private val connectionMetric = connectionMetricFactory.createConnectionMetric("kafka-producers")
    private var kafkaProducer: KafkaProducer<ByteArray, ByteArray>? = null
    private val mutex = Mutex()

    // Dedicated thread for closing Kafka producers as producer.close() may last seconds.
    // Invalidated producers are queued in the channel and closed one by one.
    private val toCloseContext = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
    private val toCloseScope = CoroutineScope(toCloseContext + SupervisorJob())
    private val toClose = Channel<KafkaProducer<ByteArray, ByteArray>>(10)

    init {
        toCloseScope.launch {
            closeProducers()
        }
    }

    private suspend fun closeProducers() {
        for (producer in toClose) {
            // A failed close is logged and the loop moves on, so one bad producer never stops
            // later ones from closing.
            try {
                producer.close(closeTimeout)
            } catch (e: Exception) {
                log.error(e) { "error closing producer $producer" }
            }
        }
    }

    /**
     * Gets Kafka Producer. If it doesn't exist, create it. Otherwise, return existing one.
     */
    suspend fun get(): KafkaProducer<ByteArray, ByteArray> {
        // Fast path returns the cached producer without taking the mutex; only creation and
        // invalidation are serialized.
        val producer = kafkaProducer
        if (producer != null) {
            return producer
        }
        return mutex.withLock {
            // Re-check under the lock, since another caller may have created a producer while this
            // one waited, which would otherwise leave two producers.
            if (kafkaProducer == null) {
                kafkaProducer = createProducer()
                connectionMetric.connectionCreated()
            }
            kafkaProducer!!
        }
    }

    /**
     * Nullifies kafkaProducer if it is the one passed in, then queues the
     * passed producer for closing.
     */
    suspend fun invalidate(producer: KafkaProducer<ByteArray, ByteArray>) {
        log.info { "invalidating producer $producer" }
        mutex.withLock {
            // if due to some reason we already have a new producer, don't throw away.
            if (producer === kafkaProducer) {
                kafkaProducer = null
                connectionMetric.connectionClosed()
            }
        }
        // Sent outside the lock so get() is not held up; suspends while ten producers are already
        // waiting to be closed.
        toClose.send(producer)
    }

    private fun createProducer(): KafkaProducer<ByteArray, ByteArray> {
        log.info { "creating a new producer" }
        return KafkaProducer(config.kafkaProducerProps, ByteArraySerializer(), ByteArraySerializer())
    }
}
