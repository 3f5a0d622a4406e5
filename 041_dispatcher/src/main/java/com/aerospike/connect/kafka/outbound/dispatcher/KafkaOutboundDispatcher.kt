/*
 * Sends an outbound record to Kafka, trying the main topic route first and then the fallback
 * routes that the fallback iterator yields. dispatch takes a producer from the factory and passes
 * it to dispatchAttempt, which builds a ProducerRecord for each route and awaits its send. If a
 * route fails with an error that is not fatal, the next route is tried. A fatal error makes the
 * factory invalidate the producer and is rethrown at once.
 */
package com.aerospike.connect.kafka.outbound.dispatcher

import com.aerospike.connect.kafka.outbound.connection.KafkaProducerFactory
import com.aerospike.connect.outbound.OutboundDispatcher
import com.aerospike.connect.outbound.parser.BytesOutboundRecord
import com.aerospike.connect.outbound.parser.OutboundRecord
import com.aerospike.connect.outbound.router.TopicOutboundRoute
import com.aerospike.connect.outbound.router.TopicOutboundRouteFallbackIterator

import javax.inject.Inject

import kotlinx.coroutines.CompletableDeferred

import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.Producer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.errors.AuthorizationException
import org.apache.kafka.common.errors.OutOfOrderSequenceException
import org.apache.kafka.common.errors.ProducerFencedException
import org.apache.kafka.common.errors.UnsupportedVersionException

open class KafkaOutboundDispatcher @Inject constructor(
    private val kafkaProducerFactory: KafkaProducerFactory
) : OutboundDispatcher<TopicOutboundRoute> {
    override suspend fun dispatch(recordOut: OutboundRecord, route: TopicOutboundRoute) {
        val producer = kafkaProducerFactory.get()
        dispatchAttempt(recordOut, producer, route)
    }

    suspend fun dispatchAttempt(
        recordOut: OutboundRecord,
        producer: KafkaProducer<ByteArray, ByteArray>,
        mainRoute: TopicOutboundRoute
    ) {
        val routes = TopicOutboundRouteFallbackIterator(mainRoute)
        // Holds the latest non-fatal failure so it can be rethrown after the loop; it stays null
        // only if the iterator yields no route, which leads to the "could not find destinations"
        // error.
        var lastException : Throwable? = null

        for (route in routes) {
            try {
                // Only BytesOutboundRecord is handled; any other type throws here and is caught as
                // non-fatal, so it fails on each route in turn before the last such exception
                // escapes.
                val message = when (recordOut) {
                    is BytesOutboundRecord -> {
                        ProducerRecord(
                            route.destination,
                            recordOut.key,
                            recordOut.value
                        )
                    }

                    else -> throw Exception("unknown record type ${recordOut.javaClass}")
                }
                send(producer, message)
                return
            } catch (e: Exception) {
                lastException = e
                // The cause is checked too, so a wrapped AuthorizationException still counts as
                // fatal.
                if (fatalError(e) || e.cause is Exception && fatalError(e.cause as Exception)) {
                    // Invalidate the producer in case it encountered a fatal error.
                    kafkaProducerFactory.invalidate(producer)
                    throw e
                }
            }
        }

        // Exception should have been assigned in the for loop.
        throw lastException ?: Exception("could not find destinations $routes")
    }

    /**
     * Any exception outside these four types lets the loop try the next route.
     */
    private fun fatalError(e: Exception) =
        e is AuthorizationException ||
                e is ProducerFencedException ||
                e is OutOfOrderSequenceException ||
                e is UnsupportedVersionException

    open protected suspend fun send(
        producer: Producer<ByteArray, ByteArray>,
        message: ProducerRecord<ByteArray, ByteArray>
    ) {
        // Suspends until the deferred handed to the send callback completes; any exception that
        // await throws reaches the catch in dispatchAttempt.
        val deferred = CompletableDeferred<Unit>()
        producer.send(message, KafkaOutboundDispatcherSendClosure2(deferred))
        deferred.await()
    }
}
