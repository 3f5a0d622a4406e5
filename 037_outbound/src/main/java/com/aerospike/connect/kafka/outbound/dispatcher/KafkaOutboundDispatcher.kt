/*
 * Sends an outbound record to Kafka, trying a main topic route and then its fallback routes until
 * one send completes. dispatch takes a producer from the factory and passes it to dispatchAttempt,
 * which builds a ProducerRecord for each route and suspends in send until the deferred given to
 * the send callback is completed. Errors matched by fatalError make the producer be invalidated in
 * the factory and stop any further routes. Other errors are kept, and the next route is tried.
 */
package com.aerospike.connect.kafka.outbound.dispatcher

import com.aerospike.connect.kafka.outbound.connection.KafkaProducerFactory
import com.aerospike.connect.outbound.OutboundDispatcher
import com.aerospike.connect.outbound.parser.BytesOutboundRecord
import com.aerospike.connect.outbound.parser.OutboundRecord
import com.aerospike.connect.outbound.router.RoutingException
import com.aerospike.connect.outbound.router.TopicOutboundRoute
import com.aerospike.connect.outbound.router.TopicOutboundRouteFallbackIterator
import javax.inject.Inject
import kotlinx.coroutines.CompletableDeferred
import org.apache.kafka.clients.producer.Callback
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.Producer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.errors.AuthorizationException
import org.apache.kafka.common.errors.OutOfOrderSequenceException
import org.apache.kafka.common.errors.ProducerFencedException
import org.apache.kafka.common.errors.UnsupportedVersionException

open class KafkaOutboundDispatcher @Inject constructor(
    private val kafkaProducerFactory: KafkaProducerFactory,
) : OutboundDispatcher<TopicOutboundRoute> {
    override suspend fun dispatch(recordOut: OutboundRecord, route: TopicOutboundRoute) {
        val kafkaProducer = kafkaProducerFactory.get()
        dispatchAttempt(recordOut, kafkaProducer, route)
    }

    /**
     * A single attempt to dispatch a message using the specified Kafka producer.
     */
    internal suspend fun dispatchAttempt(
        recordOut: OutboundRecord,
        producer: KafkaProducer<ByteArray, ByteArray>,
        mainRoute: TopicOutboundRoute,
    ) {
        // Routes come from the fallback iterator seeded with mainRoute. lastException holds the
        // most recent non-fatal failure, to be rethrown if every route fails.
        val routeIterator = TopicOutboundRouteFallbackIterator(mainRoute)
        var lastException: Throwable? = null

        try {
            // Try each fallback route in turn until one send succeeds.
            while (routeIterator.hasNext()) {
                val route = routeIterator.next()
                try {
                    // Only byte records can be sent. Any other type fails here, is recorded as a
                    // non-fatal error, and the next route is tried.
                    if (recordOut !is BytesOutboundRecord) {
                        throw Exception("unknown record type ${recordOut::class.java}")
                    }

                    val producerRecord = ProducerRecord<ByteArray, ByteArray>(
                        route.destination,
                        recordOut.key,
                        recordOut.value,
                    )
                    // Returning here means the suspended send resumed without throwing, so no
                    // later route is attempted.
                    send(producer, producerRecord)
                    return
                } catch (e: Exception) {
                    // Both the exception and its direct cause are checked, so a fatal producer
                    // error wrapped in another exception is still caught.
                    if (fatalError(e) ||
                        e.cause is Exception && fatalError(e.cause as Exception)
                    ) {
                        // The producer is passed to invalidate before rethrowing, and the
                        // remaining fallback routes are skipped.
                        kafkaProducerFactory.invalidate(producer)
                        throw e
                    }

                    lastException = e
                }
            }
        } catch (e: RoutingException) {
            // The inner catch handles everything thrown in the loop body. Only a RoutingException
            // from the iterator's hasNext or next reaches this point, and it is replaced by an
            // exception naming the main route.
            throw Exception("unknown destination $mainRoute")
        }

        // A null lastException means the iterator yielded no route at all.
        throw lastException ?: Exception("could not find destinations $routeIterator")
    }

    private fun fatalError(e: Exception): Boolean {
        return e is AuthorizationException ||
            e is ProducerFencedException ||
            e is OutOfOrderSequenceException ||
            e is UnsupportedVersionException
    }

    protected open suspend fun send(
        producer: Producer<ByteArray, ByteArray>,
        message: ProducerRecord<ByteArray, ByteArray>,
    ) {
        // await suspends this coroutine until the callback completes the deferred, and it rethrows
        // if the deferred was completed exceptionally.
        val sendCompletion = CompletableDeferred<Unit>()
        producer.send(message, KafkaOutboundDispatcherSendClosure2(sendCompletion) as Callback)
        sendCompletion.await()
    }
}
