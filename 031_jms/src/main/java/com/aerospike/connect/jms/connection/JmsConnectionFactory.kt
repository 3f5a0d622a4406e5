/*
 * Creates and destroys pooled JMS connections for a commons-pool2 pool. Each new connection comes
 * from the injected provider and is wrapped in a ConnectionContainer. It is then given an
 * exception listener that invalidates it in the pool and records the error. Destroying a
 * connection closes it, updates the connection metric and publishes a JmsConnectionClosedEvent
 * asynchronously. The pool field must be set before any listener fires, which JmsConnectionPool
 * does in its init block.
 */
package com.aerospike.connect.jms.connection

import ch.qos.logback.classic.Level

import com.aerospike.connect.jms.connection.events.JmsConnectionClosedEvent
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.ConnectionMetricFactory
import com.aerospike.connect.metrics.ErrorRegistry
import com.google.inject.name.Named

import jakarta.inject.Inject
import jakarta.inject.Singleton

import javax.inject.Provider
import javax.jms.Connection
import javax.jms.ExceptionListener

import net.engio.mbassy.bus.MBassador

import org.apache.commons.pool2.BasePooledObjectFactory
import org.apache.commons.pool2.PooledObject
import org.apache.commons.pool2.impl.DefaultPooledObject

@Singleton
class JmsConnectionFactory
    @Inject
    constructor(
        private val connectionProvider: Provider<Connection>,
        @param:Named("com.aerospike.connect.jms.inject.JmsPoolModule.POOL_EVENT_BUS")
        private val eventBus: MBassador<Any>,
        private val errorRegistry: ErrorRegistry,
        connectionMetricFactory: ConnectionMetricFactory,
    ) : BasePooledObjectFactory<Connection>() {
        companion object {
            private val log = KotlinLogging.logger {}
        }

        // Assigned by JmsConnectionPool's init block; a listener firing before then would throw
        // because this lateinit property is still uninitialized.
        lateinit var pool: JmsConnectionPool

        private val connectionMetric =
            connectionMetricFactory.createConnectionMetric("jms-connections", activeConnectionsLogLevel = Level.INFO)

        override fun create(): Connection {
            log.trace { "creating a new connection" }
            val connection = connectionProvider.get()!!
            // The container, not the raw connection, is what the pool holds, so the listener is
            // installed on it and later invalidation refers to the same object the pool tracks.
            val container = ConnectionContainer(connection)
            setExceptionListener(container)
            connectionMetric.connectionCreated()
            log.debug { "created a new connection" }
            return container
        }

        override fun wrap(obj: Connection): PooledObject<Connection> = DefaultPooledObject(obj)

        // Called by the pool on eviction or invalidation; closing comes before publishing the
        // event, and a failed close still counts as closed in the metric.
        override fun destroyObject(p: PooledObject<Connection>) {
            val connection = p.`object`!!
            closeQuietly(connection)
            connectionMetric.connectionClosed()
            val event = JmsConnectionClosedEvent(connection)
            log.debug { "publishing connection close event=$event" }
            eventBus.publishAsync(event)
        }

        private fun setExceptionListener(connection: Connection) {
            connection.exceptionListener =
                ExceptionListener { ex ->
                    log.debug(ex) { "caught exception on connection=$connection" }
                    // Invalidation makes the pool call destroyObject, which closes the connection
                    // and publishes the closed event before the error is recorded here.
                    pool.invalidateObject(connection)
                    errorRegistry.record(ex!!)
                }
        }

        // Swallows any exception from close so destroyObject always goes on to update the metric
        // and publish the event.
        private fun closeQuietly(connection: Connection) {
            try {
                log.trace { "closing connection=$connection" }
                connection.close()
                log.debug { "closed connection=$connection" }
            } catch (e: Exception) {
                log.debug(e) { "failed to close connection" }
            }
        }
    }
