/*
 * Pools JMS connections built by JmsConnectionFactory, with limits taken from the provider
 * configuration. It hands itself to the factory so that exception listeners can invalidate broken
 * connections.
 */
package com.aerospike.connect.jms.connection

import com.aerospike.connect.jms.config.JmsProviderConfig

import jakarta.inject.Inject
import jakarta.inject.Singleton

import javax.jms.Connection

import org.apache.commons.pool2.impl.GenericObjectPool
import org.apache.commons.pool2.impl.GenericObjectPoolConfig

@Singleton
class JmsConnectionPool
    @Inject
    constructor(
        jmsProviderConfig: JmsProviderConfig,
        connectionFactory: JmsConnectionFactory,
    ) : GenericObjectPool<Connection>(connectionFactory, getPoolConfig(jmsProviderConfig)) {
        companion object {
            private fun getPoolConfig(jmsProviderConfig: JmsProviderConfig): GenericObjectPoolConfig<Connection> {
                val config = GenericObjectPoolConfig<Connection>()
                // No idle connections are prepared in advance, so connections are created only
                // when borrowed.
                config.minIdle = 0
                config.maxTotal = jmsProviderConfig.maxConnections
                // With maxConnections of 5, at most 5 connections exist and up to 6 may be idle,
                // so the idle limit never destroys a returned connection.
                config.maxIdle = jmsProviderConfig.maxConnections + 1

                // borrowing fails immediately instead of blocking when the pool is exhausted
                config.blockWhenExhausted = false
                return config
            }
        }

        init {
            // Runs after the superclass constructor and completes the two-way link the factory's
            // exception listener needs.
            connectionFactory.pool = this
        }
    }
