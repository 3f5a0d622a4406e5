/*
 * Builds a JMS ConnectionFactory once, at construction, from the configured factory class name,
 * and opens a new connection from it on each get(). A class implementing InitialContextFactory is
 * used as the JNDI initial context to look up the connection factory. A class implementing
 * ConnectionFactory is instantiated directly and configured as a bean. Any other class makes
 * construction throw.
 */
package com.aerospike.connect.jms.connection

import com.aerospike.connect.io.readPassword
import com.aerospike.connect.jms.config.JmsProviderConfig

import jakarta.inject.Inject
import jakarta.inject.Singleton

import java.util.Hashtable

import javax.inject.Provider
import javax.jms.Connection
import javax.jms.ConnectionFactory
import javax.naming.Context
import javax.naming.InitialContext
import javax.naming.spi.InitialContextFactory

import org.apache.commons.beanutils.PropertyUtils

@Singleton
class JmsConnectionProvider
    @Inject
    constructor(
        private val jmsProviderConfig: JmsProviderConfig,
    ) : Provider<Connection> {
        companion object {
            private const val DEFAULT_CF_JNDI_NAME = "/JNDI/CF/Aerospike"
        }

        val connectionFactory: ConnectionFactory =
            with(Class.forName(jmsProviderConfig.factory)) {
                if (InitialContextFactory::class.java.isAssignableFrom(this)) {
                    createFactoryUsingJndi()
                } else if (ConnectionFactory::class.java.isAssignableFrom(this)) {
                    createFactoryAsBean()
                } else {
                    throw Exception("cannot create connection factory for ${jmsProviderConfig.factory}")
                }
            }

        private fun createFactoryUsingJndi(): ConnectionFactory {
            val env = Hashtable<Any, Any>()
            env[Context.INITIAL_CONTEXT_FACTORY] = jmsProviderConfig.factory
            // Configuration entries are added after the factory entry, so a configuration key
            // equal to Context.INITIAL_CONTEXT_FACTORY replaces it.
            env.putAll(jmsProviderConfig.configuration)
            val initialContext = InitialContext(env)
            // The cast throws if the object bound under that name is not a ConnectionFactory.
            val jndiFactoryName = jmsProviderConfig.jndiFactoryName ?: DEFAULT_CF_JNDI_NAME
            return initialContext.lookup(jndiFactoryName) as ConnectionFactory
        }

        private fun createFactoryAsBean(): ConnectionFactory {
            val cf =
                Class
                    .forName(jmsProviderConfig.factory)
                    .getDeclaredConstructor()
                    .newInstance()
            // Each key must be a String naming a writable property of the factory class; the value
            // is set as is, without type conversion.
            for ((key, value) in jmsProviderConfig.configuration) {
                PropertyUtils.setSimpleProperty(cf, key as String, value)
            }
            return cf as ConnectionFactory
        }

        override fun get(): Connection {
            val credentials = jmsProviderConfig.credentials
            // The password file is read again on every call, so each new connection uses its
            // current contents.
            return if (credentials != null) {
                connectionFactory.createConnection(
                    credentials.username,
                    credentials.passwordFile.readPassword(),
                )!!
            } else {
                connectionFactory.createConnection()!!
            }
        }
    }
