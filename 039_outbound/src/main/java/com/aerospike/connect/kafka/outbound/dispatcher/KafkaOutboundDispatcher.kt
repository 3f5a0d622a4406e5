/*
 * Sends an outbound record to Kafka, trying a route and then its fallbacks until one send
 * succeeds. dispatch takes a producer from KafkaProducerFactory and hands the first XDR metadata
 * entry to dispatchAttempt. dispatchAttempt walks OutboundRouteFallbackIterator, builds a
 * ProducerRecord for each route and awaits send. A failed route moves on to the next one, keeping
 * the latest exception to throw if every route fails. A fatal producer error instead invalidates
 * the shared producer in the factory and is rethrown at once.
 */
package com.aerospike.connect.kafka.outbound.dispatcher

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.kafka.outbound.connection.KafkaProducerFactory
import com.aerospike.connect.outbound.OutboundDispatcher
import com.aerospike.connect.outbound.format.BytesOutboundRecord
import com.aerospike.connect.outbound.format.OutboundRecord
import com.aerospike.connect.outbound.kafka.KafkaOutboundMetadata
import com.aerospike.connect.outbound.router.OutboundRouteFallbackIterator
import com.aerospike.connect.outbound.routing.OutboundRoute
import jakarta.inject.Inject
import kotlinx.coroutines.CompletableDeferred
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.Producer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.errors.AuthorizationException
import org.apache.kafka.common.errors.OutOfOrderSequenceException
import org.apache.kafka.common.errors.ProducerFencedException
import org.apache.kafka.common.errors.UnsupportedVersionException

open class KafkaOutboundDispatcher @Inject internal constructor(
    private val kafkaProducerFactory: KafkaProducerFactory,
) : OutboundDispatcher {

    override suspend fun dispatch(
        xdrRecordMetadataList: List<XdrRecordMetadata>,
        recordOut: OutboundRecord<*>,
        route: OutboundRoute<*>,
    ) {
        val producer = kafkaProducerFactory.get()
        // Only the first metadata entry supplies the fallback key, and an empty list makes first()
        // throw NoSuchElementException before any send.
        dispatchAttempt(xdrRecordMetadataList.first(), recordOut, producer, route)
    }

    private suspend fun dispatchAttempt(
        xdrRecordMetadata: XdrRecordMetadata,
        recordOut: OutboundRecord<*>,
        producer: KafkaProducer<ByteArray, ByteArray>,
        mainRoute: OutboundRoute<*>,
    ) {
        val routeIter = OutboundRouteFallbackIterator(mainRoute)
        var lastException: Exception? = null
        while (routeIter.hasNext()) {
            val route = routeIter.next()
            val topic = route.route
            // This check sits outside the try, so a non-String topic ends the whole dispatch at
            // once instead of falling back to the next route.
            if (topic !is String) {
                throw Exception("expected topic to be String, but is ${topic::class.java}")
            }
            try {
                if (recordOut !is BytesOutboundRecord) {
                    throw Exception("unknown record type ${recordOut::class.java}")
                }
                val recordOutMetadata = recordOut.metadata
                if (recordOutMetadata !is KafkaOutboundMetadata) {
                    throw Exception("unknown record metadata type ${recordOut.metadata::class.java}")
                }
                if (!recordOut.payload.isPresent) {
                    throw Exception("payload is empty")
                }

                // Without a key from the transform, the record digest is used as the Kafka key.
                val recordKey: ByteArray = recordOutMetadata.key ?: xdrRecordMetadata.key.digest
                val record =
                    ProducerRecord(
                        topic,
                        recordKey,
                        recordOut.payload.get(),
                    )
                send(
                    producer = producer,
                    message = record,
                )
                return
            } catch (e1: Exception) {
                // A fatal producer error invalidates the producer and skips the remaining routes.
                if (fatalError(e1) || e1.cause is Exception && fatalError(e1.cause as Exception)) {
                    kafkaProducerFactory.invalidate(producer)
                    throw e1
                }
                lastException = e1
            }
        }
        // This is reached when every route failed or the iterator yielded no route, and only the
        // latter case gives the generic message.
        throw lastException ?: Exception("could not find destinations $routeIter")
    }

    private fun fatalError(e: Exception): Boolean =
        e is AuthorizationException ||
            e is ProducerFencedException ||
            e is OutOfOrderSequenceException ||
            e is UnsupportedVersionException

    /**
     * Bridges Kafka's callback-based send into a suspend call: the coroutine suspends until the
     * callback completes the deferred. The method is open so that subclasses can replace how
     * records are sent.
     */
    protected open suspend fun send(
        producer: Producer<ByteArray, ByteArray>,
        message: ProducerRecord<ByteArray, ByteArray>,
    ) {
        val deferred = CompletableDeferred<Unit>()
        producer.send(message) { _, exception ->
            if (exception != null) deferred.completeExceptionally(Exception(exception)) else deferred.complete(Unit)
        }
        deferred.await()
    }
}
