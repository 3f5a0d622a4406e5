/*
 * Sends outbound records to Kafka, trying a route's destinations in fallback order. dispatch takes
 * a producer from the factory and passes it to dispatchAttempt, which walks the
 * TopicOutboundRouteFallbackIterator and suspends in send until the broker callback fires. The
 * first successful send ends the walk. Fatal errors pass the producer to the factory's invalidate
 * and propagate. Other errors move on to the next destination, and if every destination fails, the
 * last error is thrown.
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
        val producer = kafkaProducerFactory.get()
        dispatchAttempt(recordOut, producer, route)
    }

    /**
     * Attempts to dispatch OutboundRecord to a set of dynamic destinations based on route.
     */
    private suspend fun dispatchAttempt(
        recordOut: OutboundRecord,
        producer: KafkaProducer<ByteArray, ByteArray>,
        mainRoute: TopicOutboundRoute
    ) {
        try {
            // A RoutingException raised while building or stepping this iterator escapes the inner
            // catch and is handled by the outer one.
            val routes = TopicOutboundRouteFallbackIterator(mainRoute)
            var lastException: Exception? = null

            while (routes.hasNext()) {
                val route = routes.next()

                try {
                    when (recordOut) {
                        is BytesOutboundRecord -> {
                            val message = ProducerRecord(
                                /* topic = */ route.destination,
                                /* key = */recordOut.key,
                                /* value = */recordOut.value
                            )

                            send(producer, message)
                            // Returning here means only one destination ever receives the record.
                            return
                        }
                        else -> throw Exception("unknown record type ${recordOut::class.java}")
                    }
                } catch (exception: Exception) {
                    // The cause is checked too because send wraps callback errors in a plain
                    // Exception, so a fatal Kafka error reported by the callback arrives only as
                    // the cause.
                    if (fatalError(exception) || (exception.cause is Exception && fatalError(exception.cause as Exception))) {
                        kafkaProducerFactory.invalidate(producer)
                        throw exception
                    }
                    
                    // continue to attempt to write messages, if any errors
                    lastException = exception
                }
            }
            // lastException is null only when the iterator yielded no destination at all.
            throw lastException ?: Exception("could not find destinations $routes")
        } catch (re: RoutingException) {
            // The original RoutingException is dropped, and only the main route appears in the
            // message.
            throw Exception("unknown destination $mainRoute")
        }
    }

    /*
     * These are fatal errors and require intervention.
     * All other errors fall back to the next route.
     */
    private fun fatalError(e: Exception): Boolean {
        return e is AuthorizationException ||
          e is ProducerFencedException ||
          e is OutOfOrderSequenceException ||
          e is UnsupportedVersionException
    }

    /**
     * Bridges Kafka's callback to a suspension: a null exception completes the deferred with Unit,
     * and a non-null one completes it exceptionally, wrapped in a new Exception.
     */
    protected open suspend fun send(
        producer: Producer<ByteArray, ByteArray>,
        message: ProducerRecord<ByteArray, ByteArray>
    ) =
            CompletableDeferred<Unit>().let { deferred ->
                val callback = Callback { _, exception ->
                    when (exception) {
                        null -> deferred.complete(Unit)
                        else -> deferred.completeExceptionally(Exception(exception))
                    }
                }
                // The Future returned by send is ignored, and completion is observed only through
                // the deferred.
                producer.send(message, callback).run { deferred.await() }
            }
}
