/*
 * Delivers one formatted record to a JMS queue or topic, retrying on a fresh pooled session after
 * any failure. Each attempt borrows a session and builds the destination, the message and a
 * producer on it. On success it returns the session to the pool. The send function is open, so
 * subclasses can change how the producer delivers.
 */
package com.aerospike.connect.jms.dispatcher

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.jms.config.JmsOutboundConfig
import com.aerospike.connect.jms.connection.JmsSessionPool
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.outbound.OutboundDispatcher
import com.aerospike.connect.outbound.format.BytesOutboundRecord
import com.aerospike.connect.outbound.format.OutboundRecord
import com.aerospike.connect.outbound.format.TextOutboundRecord
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.routing.OutboundRouteType
import jakarta.inject.Inject
import jakarta.inject.Singleton
import java.time.Duration
import javax.jms.Message
import javax.jms.MessageProducer
import javax.jms.Session

/**
 * Dispatcher which sends records to a JmsPool using JMS 1.1: each record is sent as a message (a text
 * message for text formats, a bytes message otherwise) to the queue or topic of its route, on a session
 * borrowed from the pool, up to `jms.max-attempts` times. A session a send failed on is invalidated.
 */
@Singleton
open class JmsOutboundDispatcher @Inject constructor(
    private val jmsOutboundConfig: JmsOutboundConfig,
    private val jmsSessionPool: JmsSessionPool,
) : OutboundDispatcher {

    override suspend fun dispatch(
        xdrRecordMetadataList: List<XdrRecordMetadata>,
        recordOut: OutboundRecord<*>,
        route: OutboundRoute<*>,
    ) {
        // The route must name the destination as a string; anything else fails before a session is
        // borrowed.
        val destination = route.route.let {
            it as? String ?: throw Exception("expected destination=$it to be String, but is ${it?.javaClass}")
        }
        // A record that carries no bytes, or whose payload is absent, fails here without any
        // attempt.
        val payload = (recordOut as? BytesOutboundRecord<*>
            ?: throw Exception("unknown record type ${recordOut.javaClass}")).payload
            .orElseThrow { Exception("payload is empty") }

        // Attempts count from 1. With max-attempts set to 3, failures on attempts 1 and 2 retry,
        // and the third failure is thrown with its cause.
        var attempt = 1
        while (true) {
            // Waits up to the session creation timeout. A failure to borrow happens outside the
            // try, so it propagates at once and is not retried.
            val session = jmsSessionPool.borrowObject(Duration.ofMillis(jmsOutboundConfig.jms.sessionCreationTimeout))
            try {
                val jmsDestination = when (route.routeType) {
                    OutboundRouteType.QUEUE -> session.createQueue(destination)
                    OutboundRouteType.TOPIC -> session.createTopic(destination)
                    else -> throw Exception("unsupported route type ${route.routeType} for JMS")
                }
                val message = if (recordOut is TextOutboundRecord<*>) {
                    // Text formats are decoded as UTF-8 into a text message.
                    session.createTextMessage(String(payload, Charsets.UTF_8))
                } else {
                    session.createBytesMessage().apply { writeBytes(payload) }
                }
                // The use block closes the producer after the send, whether or not the send threw.
                session.createProducer(jmsDestination).use { producer ->
                    producer.deliveryMode = jmsOutboundConfig.deliveryMode.jmsDeliverModeInt
                    send(producer, message)
                }
                // The session goes back to the pool only after the producer is closed and the send
                // has returned.
                jmsSessionPool.returnObject(session)
                return
            } catch (e: Exception) {
                // Any failure, from creating the destination to the send itself, discards the
                // session, so the next attempt borrows a different one.
                jmsSessionPool.invalidateObject(session)
                if (attempt >= jmsOutboundConfig.jms.maxAttempts) {
                    throw Exception("failed to send record to ${route.routeType.name.lowercase()} $destination", e)
                }
                log.debug(e) { "attempt $attempt to send record to $destination failed" }
                attempt++
            }
        }
    }

    /**
     * Sends the message and returns when the broker has it.
     */
    open suspend fun send(producer: MessageProducer, message: Message) {
        producer.send(message)
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
