/*
 * Builds pooled JMS message consumers for one queue or topic, each on its own session borrowed
 * from a session pool. create borrows a session, starts its connection, creates the destination
 * and consumer, records the pair in a shared list and increments an active-consumer counter.
 * destroyObject undoes this: it closes the consumer, invalidates the session, removes the pair and
 * publishes a consumer-closed event asynchronously. Subscribed to the event bus at construction,
 * it reacts to session-closed events by invalidating each tracked consumer on that session through
 * pool, which must be assigned before such events arrive.
 */
package com.aerospike.connect.jms.connection

import com.aerospike.connect.jms.config.JmsProviderConfig
import com.aerospike.connect.jms.connection.events.JmsConsumerClosedEvent
import com.aerospike.connect.jms.connection.events.JmsSessionClosedEvent
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.TickerPriority
import java.time.Duration
import net.engio.mbassy.bus.MBassador
import net.engio.mbassy.listener.Handler
import org.apache.commons.pool2.BasePooledObjectFactory
import org.apache.commons.pool2.PooledObject
import org.apache.commons.pool2.impl.DefaultPooledObject
import org.apache.commons.pool2.impl.GenericObjectPool

class JmsConsumerFactory(
    private val eventBus: MBassador<Any>,
    private val source: JmsStore,
    private val sessionPool: JmsSessionPool,
    private val jmsProviderConfig: JmsProviderConfig,
    metricRegistry: AerospikeMetricRegistry,
) : BasePooledObjectFactory<JmsSessionConsumer>() {

    companion object {
        private val log = KotlinLogging.logger {}
        const val PROMETHEUS_METRIC_JMS_CONSUMER_NAME = "consumer"
        const val PROMETHEUS_METRIC_STATUS_LABEL = "status"
        const val PROMETHEUS_METRIC_SOURCE_LABEL = "source"
        const val PROMETHEUS_METRIC_ACTIVE_CONSUMER_VALUE = "active"
    }

    /**
     * Holds every consumer created and not yet destroyed, so a session-closed event can be mapped
     * back to its consumers; each shown access locks on the list itself.
     */
    private val consumers: MutableList<JmsSessionConsumer> = mutableListOf()
    /**
     * Assigned by JmsConsumerPool's init block; handleSessionClose throws
     * UninitializedPropertyAccessException if it runs before then.
     */
    lateinit var pool: GenericObjectPool<JmsSessionConsumer>
    /**
     * Incremented once per created consumer and decremented once per destroyed one, so it tracks
     * live consumers for this source.
     */
    private val activeConsumers = metricRegistry.counter(
        "$source-consumers-active",
        true,
        PROMETHEUS_METRIC_JMS_CONSUMER_NAME,
        listOf(
            PROMETHEUS_METRIC_STATUS_LABEL to PROMETHEUS_METRIC_ACTIVE_CONSUMER_VALUE,
            PROMETHEUS_METRIC_SOURCE_LABEL to source.toString()
        ),
        tickerPriority = TickerPriority("$source", 100)
    )

    init {
        log.debug { "subscribing to event bus" }
        // Registers this object's @Handler methods, so handleSessionClose starts receiving
        // JmsSessionClosedEvent from here on.
        eventBus.subscribe(this)
    }

    override fun wrap(obj: JmsSessionConsumer): PooledObject<JmsSessionConsumer> {
        return DefaultPooledObject(obj)
    }

    override fun create(): JmsSessionConsumer {
        log.trace { "creating a new consumer" }
        // Waits at most sessionCreationTimeout milliseconds; if borrowing fails, the exception
        // leaves create before any consumer state changes.
        val session = sessionPool.borrowObject(Duration.ofMillis(jmsProviderConfig.sessionCreationTimeout))
        val sessionConsumer = try {
            log.debug { "start delivery of messages on session=$session" }
            (session as SessionContainer).sessionConnectionContainer.start()
            val jmsDestination = when (source.type) {
                JmsStoreType.QUEUE -> session.createQueue(source.name)
                JmsStoreType.TOPIC -> session.createTopic(source.name)
            }
            log.trace { "creating consumer on session=$session for destination=$jmsDestination" }
            val jmsConsumer = session.createConsumer(jmsDestination)
            log.debug { "created consumer=$jmsConsumer on session=$session for destination=$jmsDestination" }
            JmsSessionConsumer(jmsConsumer!!, session)
        } catch (e: Exception) {
            // The session is invalidated, not returned, so a half-configured session is not
            // reused; runCatching keeps an invalidate failure from hiding the original exception
            // rethrown next.
            runCatching { sessionPool.invalidateObject(session) }
            throw e
        }
        // The pair is recorded only after the consumer exists, so a failed create leaves no entry
        // in the list.
        synchronized(consumers) {
            log.trace { "added consumer=$sessionConsumer to $consumers" }
            consumers.add(sessionConsumer)
        }
        activeConsumers.inc()
        return sessionConsumer
    }

    override fun destroyObject(p: PooledObject<JmsSessionConsumer>) {
        val sessionConsumer = p.getObject()!!

        try {
            log.trace { "closing consumer=$sessionConsumer" }
            sessionConsumer.close()
            log.debug { "closed consumer=$sessionConsumer" }
        } catch (e: Exception) {
            log.debug(e) { "failed to close consumer=$sessionConsumer" }
        }

        try {
            log.trace { "invalidating session=${sessionConsumer.session}" }
            // Each consumer owns its session, so the session is discarded with it; only
            // IllegalStateException is swallowed, and any other exception leaves destroyObject
            // before the list, counter and event steps below.
            sessionPool.invalidateObject(sessionConsumer.session)
            log.debug { "invalidated session=${sessionConsumer.session}" }
        } catch (e: IllegalStateException) {
            log.debug(e) { "failed to invalidate session=${sessionConsumer.session}" }
        }

        synchronized(consumers) {
            val removed = consumers.remove(sessionConsumer)
            log.trace { "removed=$removed consumer=$sessionConsumer from $consumers" }
        }
        activeConsumers.dec()
        val consumerClosedEvent = JmsConsumerClosedEvent(sessionConsumer.consumer, source)
        log.debug { "publishing consumer close event=$consumerClosedEvent" }
        eventBus.publishAsync(consumerClosedEvent)
    }

    @Handler
    private fun handleSessionClose(sessionClosedEvent: JmsSessionClosedEvent) {
        log.debug { "handling session close event=$sessionClosedEvent" }
        // filter copies the matches under the lock; invalidating then runs destroyObject, which
        // removes entries from this list, so iterating the copy avoids changing the list
        // mid-iteration.
        val consumersToRemove = synchronized(consumers) {
            consumers.filter { it.session == sessionClosedEvent.session }
        }
        log.debug { "invalidating consumers=$consumersToRemove" }
        consumersToRemove.forEach { consumer ->
            try {
                log.trace { "invalidating consumer=$consumer" }
                // GenericObjectPool throws IllegalStateException here when the consumer is no
                // longer part of the pool, for example if it was already destroyed.
                pool.invalidateObject(consumer)
                log.debug { "invalidated consumer=$consumer" }
            } catch (e: IllegalStateException) {
                log.debug(e) { "failed to invalidate consumer=$consumer" }
            }
        }
    }
}
