package com.aerospike.connect.jms.connection

import com.aerospike.connect.logging.KotlinLogging

import javax.jms.Connection
import javax.jms.ConnectionConsumer
import javax.jms.ConnectionMetaData
import javax.jms.Destination
import javax.jms.ExceptionListener
import javax.jms.ServerSessionPool
import javax.jms.Session
import javax.jms.Topic

/**
 * Wraps a JMS connection and tracks whether it has been started, so that
 * start() and stop() are only forwarded to the wrapped connection when
 * its state actually changes.
 *
 * @constructor Creates a container for a connection to track its state when started or stopped.
 * @property connection The connection instance to be wrapped.
 */
class ConnectionContainer(val connection: Connection) : Connection {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * Tracks only start() and stop() calls made through this wrapper, guarded by the container's
     * monitor. Calls made directly on connection are not reflected here.
     */
    private var started = false

    /**
     * Starts the connection if it is not already started.
     */
    override fun start() {
        // Locking the container makes the check and the update of started one step, so concurrent
        // start() calls forward only one connection.start().
        synchronized(this) {
            log.trace { "starting connection=$connection" }
            if (!started) {
                // started is set only after connection.start() returns; if start throws, the flag
                // stays false and a later start() tries again.
                connection.start()
                log.debug { "started connection=$connection" }
                started = true
            } else {
                log.debug {
                    "nothing to do, connection=$connection already started"
                }
            }
        }
    }

    /**
     * Stops the connection if it is currently started.
     */
    override fun stop() {
        synchronized(this) {
            log.trace { "stopping connection=$connection" }
            if (started) {
                // If connection.stop() throws, started stays true, so a later stop() is forwarded
                // again.
                connection.stop()
                log.debug { "stopped connection=$connection" }
                started = false
            } else {
                log.debug {
                    "nothing to do, connection=$connection already stopped"
                }
            }
        }
    }

    /**
     * Creates a session with the specified transacted flag and acknowledge mode.
     *
     * @param transacted True if the session is to be transacted, false otherwise.
     * @param acknowledgeMode The session acknowledge mode.
     * @return A new session object.
     */
    override fun createSession(
        transacted: Boolean,
        acknowledgeMode: Int,
    ): Session? = connection.createSession(transacted, acknowledgeMode)

    /**
     * Creates a session with the specified acknowledge mode.
     *
     * @param acknowledgeMode The session acknowledge mode.
     * @return A new session object.
     */
    override fun createSession(acknowledgeMode: Int): Session? = connection.createSession(acknowledgeMode)

    /**
     * Creates a new session with default parameters.
     *
     * @return A new session object.
     */
    override fun createSession(): Session? = connection.createSession()

    /**
     * Provides a client ID for this connection.
     *
     * @return The client ID.
     */
    override fun getClientID(): String? = connection.clientID

    /**
     * Sets the client ID for this connection.
     *
     * @param clientID The client ID to be set.
     */
    override fun setClientID(clientID: String?) {
        // Under the JMS rules, an explicit client ID must be set right after the connection is
        // created, before any other use of it.
        connection.clientID = clientID
    }

    /**
     * Gets the metadata associated with this connection.
     *
     * @return The connection metadata.
     */
    override fun getMetaData(): ConnectionMetaData? = connection.metaData

    /**
     * Gets the ExceptionListener for this connection.
     *
     * @return The ExceptionListener.
     */
    override fun getExceptionListener(): ExceptionListener? = connection.exceptionListener

    /**
     * Sets an ExceptionListener for this connection.
     *
     * @param listener The ExceptionListener to be set.
     */
    override fun setExceptionListener(listener: ExceptionListener?) {
        // JmsConnectionFactory installs its listener through this setter, and that listener
        // invalidates the connection in the pool. Replacing it here removes that invalidation.
        connection.exceptionListener = listener
    }

    /**
     * Closes the connection.
     */
    override fun close() = connection.close()

    /**
     * Creates a connection consumer for this connection.
     *
     * @param destination The destination to access.
     * @param messageSelector A message selector to filter messages.
     * @param sessionPool The server session pool to associate with this connection consumer.
     * @param maxMessages The maximum size of the internal buffer of messages.
     * @return The connection consumer.
     */
    override fun createConnectionConsumer(
        destination: Destination?,
        messageSelector: String?,
        sessionPool: ServerSessionPool?,
        maxMessages: Int,
    ): ConnectionConsumer? =
        connection.createConnectionConsumer(destination, messageSelector, sessionPool, maxMessages)

    /**
     * Creates a connection consumer for a shared subscription.
     *
     * @param topic The topic to access.
     * @param subscriptionName The name of the shared subscription.
     * @param messageSelector A message selector to filter messages.
     * @param sessionPool The server session pool to associate with this connection consumer.
     * @param maxMessages The maximum size of the internal buffer of messages.
     * @return The connection consumer.
     */
    override fun createSharedConnectionConsumer(
        topic: Topic?,
        subscriptionName: String?,
        messageSelector: String?,
        sessionPool: ServerSessionPool?,
        maxMessages: Int,
    ): ConnectionConsumer? =
        connection.createSharedConnectionConsumer(
            topic,
            subscriptionName,
            messageSelector,
            sessionPool,
            maxMessages,
        )

    /**
     * Creates a durable connection consumer for this connection.
     *
     * @param topic The topic to access.
     * @param subscriptionName The name of the durable subscription.
     * @param messageSelector A message selector to filter messages.
     * @param sessionPool The server session pool to associate with this connection consumer.
     * @param maxMessages The maximum size of the internal buffer of messages.
     * @return The connection consumer.
     */
    override fun createDurableConnectionConsumer(
        topic: Topic?,
        subscriptionName: String?,
        messageSelector: String?,
        sessionPool: ServerSessionPool?,
        maxMessages: Int,
    ): ConnectionConsumer? =
        connection.createDurableConnectionConsumer(
            topic,
            subscriptionName,
            messageSelector,
            sessionPool,
            maxMessages,
        )

    /**
     * Creates a shared durable connection consumer for this connection.
     *
     * @param topic The topic to access.
     * @param subscriptionName The name of the shared durable subscription.
     * @param messageSelector A message selector to filter messages.
     * @param sessionPool The server session pool to associate with this connection consumer.
     * @param maxMessages The maximum size of the internal buffer of messages.
     * @return The connection consumer.
     */
    override fun createSharedDurableConnectionConsumer(
        topic: Topic?,
        subscriptionName: String?,
        messageSelector: String?,
        sessionPool: ServerSessionPool?,
        maxMessages: Int,
    ): ConnectionConsumer? =
        connection.createSharedDurableConnectionConsumer(
            topic,
            subscriptionName,
            messageSelector,
            sessionPool,
            maxMessages,
        )
}
