/*
 * Hands out one shared byte-array Kafka producer, built lazily from the configured properties, and
 * replaces it on demand. get returns the current producer or creates one under a mutex. invalidate
 * clears that shared reference and queues the producer on a channel. A background coroutine on a
 * single thread drains the channel and closes queued producers one at a time.
 */
package com.aerospike.connect.kafka.outbound.connection

import com.aerospike.connect.kafka.outbound.config.KafkaOutboundConfig
import java.time.Duration
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mu.KotlinLogging
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.common.serialization.ByteArraySerializer

@Singleton
class KafkaProducerFactory @Inject constructor(private val config: KafkaOutboundConfig) {
    private var kafkaProducer: KafkaProducer<ByteArray, ByteArray>? = null
    private val mutex = Mutex()
    private val toCloseContext = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
    /**
     * Holds up to 10 producers waiting to be closed; once full, invalidate suspends until the
     * closer takes one.
     */
    private val toClose = Channel<KafkaProducer<ByteArray, ByteArray>>(10)

    init {
        // Invalidated producers are closed on a dedicated single thread.
        CoroutineScope(toCloseContext).launch {
            closeProducers()
        }
    }

    private suspend fun closeProducers() {
        // Runs for the factory's lifetime; a failed close is only logged, so later producers still
        // get closed.
        for (producer in toClose) {
            try {
                producer.close(closeTimeout)
            } catch (e: Exception) {
                log.error(e) { "error closing producer $producer" }
            }
        }
    }

    suspend fun get(): KafkaProducer<ByteArray, ByteArray> {
        // Fast path without locking once a producer exists.
        kafkaProducer?.let {
            return it
        }

        mutex.withLock {
            // Rechecked under the lock so concurrent callers that missed the fast path create only
            // one producer.
            if (kafkaProducer == null) {
                kafkaProducer = createProducer()
            }

            return kafkaProducer!!
        }
    }

    suspend fun invalidate(producer: KafkaProducer<ByteArray, ByteArray>) {
        log.info { "invalidating producer $producer" }
        mutex.withLock {
            // Identity check: invalidating a producer that was already replaced leaves the newer
            // one in place, yet the old one is still queued for closing.
            if (producer === kafkaProducer) {
                kafkaProducer = null
            }
        }

        toClose.send(producer)
    }

    private fun createProducer(): KafkaProducer<ByteArray, ByteArray> {
        log.info { "creating a new producer" }
        return KafkaProducer(config.kafkaProducerProps, ByteArraySerializer(), ByteArraySerializer())
    }

    companion object {
        private val log = KotlinLogging.logger {}
        /**
         * Each close waits at most 5 seconds before the closer moves on.
         */
        private val closeTimeout = Duration.ofSeconds(5)
    }
}
