/*
 * Pools the sessions made by JmsSessionFactory, with limits derived from JmsProviderConfig, and
 * passes itself back to the factory so the factory can invalidate sessions. Its invalidate and
 * return overrides log an IllegalStateException from the base pool instead of rethrowing it.
 */
package com.aerospike.connect.jms.connection

import com.aerospike.connect.jms.config.JmsProviderConfig
import com.aerospike.connect.logging.KotlinLogging
import jakarta.inject.Inject
import jakarta.inject.Singleton
import javax.jms.Session
import org.apache.commons.pool2.impl.GenericObjectPool
import org.apache.commons.pool2.impl.GenericObjectPoolConfig

@Singleton
class JmsSessionPool @Inject constructor(
    jmsProviderConfig: JmsProviderConfig,
    connectionFactory: JmsSessionFactory
) : GenericObjectPool<Session>(connectionFactory, getPoolConfig(jmsProviderConfig)) {

    init {
        // Must be in place before a session is created or a connection-closed event arrives,
        // because the factory reads pool then.
        connectionFactory.pool = this
    }

    override fun invalidateObject(obj: Session?) {
        try {
            log.trace { "invalidating session=$obj" }
            super.invalidateObject(obj)
        } catch (e: IllegalStateException) {
            log.debug(e) { "failed to invalidate session" }
        }
    }

    override fun returnObject(obj: Session?) {
        try {
            log.trace { "returning session=$obj to pool " }
            super.returnObject(obj)
        } catch (e: IllegalStateException) {
            log.debug(e) { "failed to return session to pool" }
        }
    }

    companion object {
        private fun getPoolConfig(jmsProviderConfig: JmsProviderConfig) =
            GenericObjectPoolConfig<Session>().apply {
                minIdle = 0
                // With 2 connections and 5 sessions each, maxTotal is 10 and maxIdle is 11, so the
                // idle cap never discards a returned session.
                maxTotal = jmsProviderConfig.maxConnections *
                    jmsProviderConfig.maxSessionsPerConnection
                maxIdle = jmsProviderConfig.maxConnections *
                    jmsProviderConfig.maxSessionsPerConnection + 1
                // When the pool is exhausted, a borrow fails at once instead of waiting.
                blockWhenExhausted = false
            }

        private val log = KotlinLogging.logger {}
    }
}
