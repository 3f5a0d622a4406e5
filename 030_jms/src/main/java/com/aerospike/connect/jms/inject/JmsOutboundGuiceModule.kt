/*
 * Wires the JMS outbound connector into Guice by installing the generic outbound module with a JMS
 * dispatcher class and the no-op JMS metadata generator. It also installs the JMS pool module for
 * the configured JMS settings and exposes the constructor's config as a singleton.
 */
package com.aerospike.connect.jms.inject

import com.aerospike.connect.jms.config.JmsOutboundConfig
import com.aerospike.connect.jms.config.JmsSpec
import com.aerospike.connect.jms.dispatcher.Jms2OutboundDispatcher
import com.aerospike.connect.jms.dispatcher.JmsOutboundDispatcher
import com.aerospike.connect.jms.parser.JmsOutboundMetadataGenerator
import com.aerospike.connect.outbound.OutboundDispatcher
import com.aerospike.connect.outbound.inject.OutboundGuiceModule
import com.google.inject.AbstractModule
import com.google.inject.Provides

import jakarta.inject.Inject
import jakarta.inject.Singleton

/**
 * Guice module for JMS Outbound.
 */
class JmsOutboundGuiceModule(private val config: JmsOutboundConfig) : AbstractModule() {
    override fun configure() {
        install(
            OutboundGuiceModule(
                config,
                jmsDispatcherClass,
                JmsOutboundMetadataGenerator::class.java
            )
        )
        install(JmsPoolModule(config.jms, 1, false))
    }

    /**
     * JMS_1 selects the base dispatcher, and any other spec value selects the JMS 2.0 asynchronous
     * dispatcher.
     */
    private val jmsDispatcherClass: Class<out OutboundDispatcher>
        get() = if (config.jms.spec == JmsSpec.JMS_1) {
            JmsOutboundDispatcher::class.java
        } else {
            Jms2OutboundDispatcher::class.java
        }

    /**
     * Returns the same config instance the module was built with.
     */
    @Provides
    @Singleton
    @Inject
    fun config(): JmsOutboundConfig {
        return config
    }
}
