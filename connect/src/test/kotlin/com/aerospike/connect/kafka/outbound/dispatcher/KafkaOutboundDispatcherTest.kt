/*
 * Calls KafkaOutboundDispatcher with send overridden, so the producer never sends anything and
 * failures are chosen per topic. The factory's producer is compared before and after a dispatch to
 * see whether the dispatcher kept or replaced it. Every record goes to route main, whose static
 * fallback is route fallback.
 */
package com.aerospike.connect.kafka.outbound.dispatcher

import com.aerospike.client.policy.GenerationPolicy
import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Value
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.kafka.outbound.config.KafkaOutboundConfig
import com.aerospike.connect.kafka.outbound.connection.KafkaProducerFactory
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ConnectionMetric
import com.aerospike.connect.metrics.ConnectionMetricFactory
import com.aerospike.connect.outbound.AerospikeOperation
import com.aerospike.connect.outbound.kafka.KafkaOutboundMetadata
import com.aerospike.connect.outbound.parser.InbuiltBytesOutboundRecord
import com.aerospike.connect.outbound.router.InternalOutboundRoute
import com.aerospike.connect.outbound.router.fallback.StaticFallback
import com.aerospike.connect.outbound.routing.OutboundRouteType
import com.aerospike.connect.testing.freePort
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlinx.coroutines.runBlocking
import org.apache.kafka.clients.producer.Producer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.errors.AuthorizationException

/**
 * The dispatcher's routes: a failed send is retried on the route's fallback topic; a fatal producer error
 * fails the record at once and invalidates the producer.
 */
class KafkaOutboundDispatcherTest {
    private val metrics = AerospikeMetricRegistry("test")
    /**
     * Bootstrap points at a free port, so producers can be built without a broker.
     */
    private val factory = KafkaProducerFactory(
        KafkaOutboundConfig(producerProps = mapOf("bootstrap.servers" to "127.0.0.1:${freePort()}")),
        object : ConnectionMetricFactory {
            override fun createConnectionMetric(
                name: String, prometheusName: String, prometheusLabels: List<Pair<String, String>>,
                activeConnectionsLogLevel: ch.qos.logback.classic.Level, closedConnectionsLogLevel: ch.qos.logback.classic.Level,
            ) = ConnectionMetric(name, prometheusName, prometheusLabels, activeConnectionsLogLevel, closedConnectionsLogLevel, metrics)
        },
    )
    /**
     * The digest bytes run 0 to 19, so the key check below can tell them apart from any message
     * key.
     */
    private val digest = ByteArray(20) { it.toByte() }
    private val metadata = XdrRecordMetadata(
        0L, Key("test", "users", digest, Value.StringValue("u1")), AerospikeOperation.WRITE, 1, 1, null, 0L,
        RecordExistsAction.UPDATE, GenerationPolicy.NONE,
    )
    private val route = InternalOutboundRoute(
        OutboundRouteType.TOPIC, "main", StaticFallback(InternalOutboundRoute(OutboundRouteType.TOPIC, "fallback")),
    )

    /** Fails the sends to the topics of [failures]; keeps the others. */
    private inner class Dispatcher(private val failures: Map<String, Exception>) : KafkaOutboundDispatcher(factory) {
        val sent = mutableListOf<ProducerRecord<ByteArray, ByteArray>>()
        // Throws the failure set for the message's topic, or otherwise records the message. The
        // producer argument is not used.
        override suspend fun send(producer: Producer<ByteArray, ByteArray>, message: ProducerRecord<ByteArray, ByteArray>) {
            failures[message.topic()]?.let { throw it }
            sent += message
        }
    }

    /**
     * A null key makes a record without a message key, which is the case that falls back to the
     * digest.
     */
    private fun record(key: ByteArray?) =
        InbuiltBytesOutboundRecord(key, "v".toByteArray(), "application/json", KafkaOutboundMetadata(key))

    @Test
    fun `a failed send goes to the fallback topic, keyed by the record digest without a message key`() = runBlocking {
        val producer = factory.get()
        val dispatcher = Dispatcher(mapOf("main" to Exception("not leader")))
        dispatcher.dispatch(listOf(metadata), record(null), route)
        assertEquals(listOf("fallback"), dispatcher.sent.map { it.topic() })
        // With no message key, the fallback message is keyed by the record digest.
        assertContentEquals(digest, dispatcher.sent.single().key())
        assertSame(producer, factory.get(), "the producer is kept")

        val failing = Dispatcher(mapOf("main" to Exception("main"), "fallback" to Exception("fallback")))
        // When the fallback send fails too, its exception is the one dispatch throws.
        assertEquals("fallback", assertFailsWith<Exception> { failing.dispatch(listOf(metadata), record(null), route) }.message)
    }

    @Test
    fun `a fatal producer error fails the record without the fallback and replaces the producer`() = runBlocking {
        val producer = factory.get()
        // The authorization error is the cause of the thrown exception, and it is still treated as
        // fatal.
        val dispatcher = Dispatcher(mapOf("main" to Exception(AuthorizationException("denied"))))
        assertFailsWith<Exception> { dispatcher.dispatch(listOf(metadata), record("k".toByteArray()), route) }
        // Nothing was sent, not even to the fallback topic.
        assertEquals(emptyList(), dispatcher.sent)
        assertNotSame(producer, factory.get(), "a new producer is made")
    }
}
