/*
 * Creates pooled JMS sessions for commons-pool2 by spreading them over connections borrowed from
 * JmsConnectionPool. Each connection is kept together with its open sessions in a list that is
 * only touched under synchronized(connections). New sessions open new connections until
 * maxConnections is reached, then go to the first connection below maxSessionsPerConnection. When
 * the last session on a connection is destroyed, that connection is invalidated. A
 * connection-closed event from the bus invalidates that connection's sessions in the session pool,
 * which leads back into destroyObject.
 */
package com.aerospike.connect.jms.connection

import com.aerospike.connect.jms.config.JmsProviderConfig
import com.aerospike.connect.jms.connection.events.JmsConnectionClosedEvent
import com.aerospike.connect.jms.connection.events.JmsSessionClosedEvent
import com.aerospike.connect.logging.KotlinLogging
import com.google.inject.name.Named
import jakarta.inject.Inject
import jakarta.inject.Singleton
import java.time.Duration
import javax.jms.Session
import net.engio.mbassy.bus.MBassador
import net.engio.mbassy.listener.Handler
import org.apache.commons.pool2.BasePooledObjectFactory
import org.apache.commons.pool2.PooledObject
import org.apache.commons.pool2.impl.DefaultPooledObject
import org.apache.commons.pool2.impl.GenericObjectPool

@Singleton
class JmsSessionFactory @Inject constructor(
    @Named("com.aerospike.connect.jms.inject.JmsPoolModule.POOL_EVENT_BUS") private val eventBus: MBassador<Any>,
    private val jmsProviderConfig: JmsProviderConfig,
    private val connectionPool: JmsConnectionPool,
    @Named("com.aerospike.connect.jms.inject.JmsPoolModule.SESSION_ACKNOWLEDGE_MODE") private val acknowledgeMode: Int,
    @Named("com.aerospike.connect.jms.inject.JmsPoolModule.SESSION_IS_TRANSACTED") private val transacted: Boolean,
) : BasePooledObjectFactory<Session>() {

    /**
     * Set by JmsSessionPool's init; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pool: GenericObjectPool<Session>

    private val connections = mutableListOf<SessionConnectionContainer>()

    init {
        log.debug { "subscribing to event bus" }
        eventBus.subscribe(this)
    }

    override fun create(): Session {
        log.trace { "creating a new session" }
        // Sessions from a connection that failed to create a session; they are invalidated only
        // after the lock is released and a session was made.
        val sessionsToRemove = mutableListOf<SessionContainer>()
        val createdSession = synchronized(connections) {
            // Makes at most maxConnections attempts; each failure drops one connection from the
            // list, so the next attempt can borrow a fresh one.
            for (i in 0 until jmsProviderConfig.maxConnections) {
                // Example with maxConnections=2 and maxSessionsPerConnection=3: sessions 1 and 2
                // each borrow a new connection, and sessions 3 to 6 fill the first connection with
                // fewer than 3. A seventh finds none, and that null is the only case that throws
                // "session pool is full".
                val connectionContainer = if (connections.size >= jmsProviderConfig.maxConnections) {
                    connections.firstOrNull {
                        it.sessions.size < jmsProviderConfig.maxSessionsPerConnection
                    }
                } else {
                    val connection = connectionPool.borrowObject(
                        Duration.ofMillis(jmsProviderConfig.connectionCreationTimeout)
                    )
                    SessionConnectionContainer(connection).also {
                        connections.add(it)
                    }
                } ?: throw Exception("session pool is full")

                try {
                    // Calls the wrapped connection, not the container, so the session is recorded
                    // only by the add below.
                    val session = connectionContainer.connection.createSession(transacted, acknowledgeMode)

                    val sessionContainer = SessionContainer(session, connectionContainer)
                    log.debug { "created a session=$sessionContainer" }
                    connectionContainer.sessions.add(sessionContainer)
                    return@synchronized sessionContainer
                } catch (e: Exception) {
                    log.debug(e) { "failed to create session" }
                    // A connection that failed is taken out of rotation. With no sessions it goes
                    // straight back as invalid; otherwise its sessions are invalidated later, and
                    // the last one destroyed invalidates it in destroyObject.
                    connections.remove(connectionContainer)
                    if (connectionContainer.sessions.isEmpty()) {
                        connectionPool.invalidateObject(connectionContainer.connection)
                    } else {
                        sessionsToRemove += connectionContainer.sessions
                    }
                }
            }

            throw Exception("cannot create a session")
        }
        log.debug { "invalidating sessions=$sessionsToRemove" }
        sessionsToRemove.forEach {
            pool.invalidateObject(it)
        }
        return createdSession
    }

    override fun wrap(obj: Session): PooledObject<Session> {
        return DefaultPooledObject(obj)
    }

    override fun destroyObject(p: PooledObject<Session>) {
        val sessionContainer = p.`object` as SessionContainer
        log.debug { "destroy session=$sessionContainer" }
        synchronized(connections) {
            val connectionContainer = sessionContainer.sessionConnectionContainer

            connectionContainer.sessions.remove(sessionContainer)
            closeQuietly(sessionContainer)
            // A connection lives only while it carries sessions; errors from invalidating it are
            // logged, not thrown.
            if (connectionContainer.sessions.isEmpty()) {
                connections.remove(connectionContainer)
                try {
                    log.trace { "invalidating connection=${connectionContainer.connection}" }
                    connectionPool.invalidateObject(connectionContainer.connection)
                    log.debug { "invalidated connection=${connectionContainer.connection}" }
                } catch (e: Exception) {
                    log.debug(e) { "failed to invalidate connection=${connectionContainer.connection}" }
                }
            }
        }
        eventBus.publishAsync(JmsSessionClosedEvent(sessionContainer))
    }

    @Handler
    private fun handleConnectionClose(event: JmsConnectionClosedEvent) {
        log.debug { "handling session close event=$event" }
        val sessionsToRemove = mutableListOf<SessionContainer>()
        synchronized(connections) {
            connections.forEach {
                if (it.connection == event.connection) {
                    // Copies into a separate list, since each invalidation below runs
                    // destroyObject, which removes the session from it.sessions.
                    sessionsToRemove += it.sessions
                }
            }
        }
        log.debug { "invalidating sessions=$sessionsToRemove" }
        // Runs outside the lock; destroyObject takes the lock itself for each session.
        sessionsToRemove.forEach {
            try {
                log.debug { "invalidating session=$it" }
                pool.invalidateObject(it)
                log.trace { "invalidated session=$it" }
            } catch (e: IllegalStateException) {
                log.debug(e) { "failed to invalidate session=$it" }
            }
        }
    }

    /**
     * Close errors are only logged, so destroyObject still goes on to release an emptied
     * connection.
     */
    private fun closeQuietly(session: Session) {
        try {
            log.trace { "closing session=$session" }
            session.close()
            log.debug { "closed session=$session" }
        } catch (e: Exception) {
            log.debug(e) { "failed to close session=$session" }
        }
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
