/*
 * Adapts the generic outbound connector to JMS: picocli supplies the command name and description,
 * the base class gets the configuration type to parse, and the class lists it reports as valid all
 * come from JmsOutboundConfig's companion object. A single Guice module is built from the parsed
 * configuration.
 */
package com.aerospike.connect.jms

import com.aerospike.connect.jms.config.JmsOutboundConfig
import com.aerospike.connect.jms.inject.JmsOutboundGuiceModule
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.server.OutboundConnector
import com.google.inject.Module
import picocli.CommandLine

/**
 * A JMS outbound connector.
 */
@CommandLine.Command(
    name = "aerospike-jms-outbound",
    description = ["publishes aerospike record updates to a JMS message broker"],
)
class JmsOutboundConnector : OutboundConnector<JmsOutboundConfig>() {
    /**
     * Tells the base class which type to bind the configuration to, matching the generic type
     * parameter.
     */
    override val outboundConfigClass = JmsOutboundConfig::class.java

    override fun getValidCustomFormatMetadataClasses(): List<Class<out OutboundMetadata>> =
        JmsOutboundConfig.validCustomFormatMetadataClasses

    override fun getValidCustomRoutingClasses(): List<Class<*>> = JmsOutboundConfig.validCustomRoutingClasses

    override fun getValidInbuiltFormats(): List<Class<out OutboundMessageFormatConfig>> =
        JmsOutboundConfig.validInbuiltFormatClasses

    /**
     * Returns exactly one module, built around the config instance the base class passes in.
     */
    override fun getOutboundServerGuiceModules(config: JmsOutboundConfig): List<Module> =
        listOf(JmsOutboundGuiceModule(config))
}
