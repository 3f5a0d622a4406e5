/*
 * Pairs a JMS connection with the list of sessions JmsSessionFactory has opened on it, and
 * forwards each Connection method it overrides unchanged to the wrapped connection. The factory
 * uses the list size to enforce maxSessionsPerConnection and reads the list to find which sessions
 * to invalidate when the connection closes. Once the list is empty, the factory releases the
 * connection. Because this is a data class, equality and hash code cover both the connection and
 * the current list contents, so they change as sessions are added or removed.
 */
package com.aerospike.connect.jms.connection

import javax.jms.Connection
import javax.jms.ConnectionConsumer
import javax.jms.ConnectionMetaData
import javax.jms.Destination
import javax.jms.ExceptionListener
import javax.jms.ServerSessionPool
import javax.jms.Session
import javax.jms.Topic

data class SessionConnectionContainer(
    val connection: Connection,
    val sessions: MutableList<SessionContainer> = mutableListOf()
) : Connection {

    /**
     * None of these delegates touch sessions; a session made through them goes unrecorded unless
     * the caller adds it to the list.
     */
    override fun createSession(transacted: Boolean, acknowledgeMode: Int): Session? {
        return connection.createSession(transacted, acknowledgeMode)
    }

    override fun createSession(sessionMode: Int): Session? {
        return connection.createSession(sessionMode)
    }

    override fun createSession(): Session? {
        return connection.createSession()
    }

    override fun getClientID(): String? {
        return connection.clientID
    }

    override fun setClientID(clientID: String?) {
        connection.clientID = clientID
    }

    override fun getMetaData(): ConnectionMetaData? {
        return connection.metaData
    }

    override fun getExceptionListener(): ExceptionListener? {
        return connection.exceptionListener
    }

    override fun setExceptionListener(listener: ExceptionListener?) {
        connection.exceptionListener = listener
    }

    override fun start() {
        connection.start()
    }

    override fun stop() {
        connection.stop()
    }

    /**
     * Closes only the wrapped connection; the sessions list is left as it is.
     */
    override fun close() {
        connection.close()
    }

    override fun createConnectionConsumer(
        destination: Destination?,
        messageSelector: String?,
        sessionPool: ServerSessionPool?,
        maxMessages: Int
    ): ConnectionConsumer? {
        return connection.createConnectionConsumer(destination, messageSelector, sessionPool, maxMessages)
    }

    override fun createSharedConnectionConsumer(
        topic: Topic?,
        subscriptionName: String?,
        messageSelector: String?,
        sessionPool: ServerSessionPool?,
        maxMessages: Int
    ): ConnectionConsumer? {
        return connection.createSharedConnectionConsumer(topic, subscriptionName, messageSelector, sessionPool, maxMessages)
    }

    override fun createDurableConnectionConsumer(
        topic: Topic?,
        subscriptionName: String?,
        messageSelector: String?,
        sessionPool: ServerSessionPool?,
        maxMessages: Int
    ): ConnectionConsumer? {
        return connection.createDurableConnectionConsumer(topic, subscriptionName, messageSelector, sessionPool, maxMessages)
    }

    override fun createSharedDurableConnectionConsumer(
        topic: Topic?,
        subscriptionName: String?,
        messageSelector: String?,
        sessionPool: ServerSessionPool?,
        maxMessages: Int
    ): ConnectionConsumer? {
        return connection.createSharedDurableConnectionConsumer(
            topic, subscriptionName, messageSelector, sessionPool, maxMessages
        )
    }
}
