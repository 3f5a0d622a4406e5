/*
 * Plugs the ESP outbound connector into the generic OutboundConnector base. Picocli names the
 * command, one Guice module is built from the parsed EspOutboundConfig, and the permitted inbuilt
 * format, custom metadata and custom routing classes come from EspOutboundConfig's companion
 * lists. main builds a connector and passes the command-line arguments to start.
 */
package com.aerospike.connect.esp.outbound

import com.aerospike.connect.esp.outbound.config.EspOutboundConfig
import com.aerospike.connect.esp.outbound.inject.EspOutboundGuiceModule
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.server.OutboundConnector
import com.google.inject.Module
import picocli.CommandLine

@CommandLine.Command(
    name = "aerospike-esp-outbound",
    description = ["Ships Aerospike records from XDR source to an HTTP destination"]
)
class EspOutboundConnector : OutboundConnector<EspOutboundConfig>() {
    /**
     * Returns a single module built around the config instance passed in.
     */
    override fun getOutboundServerGuiceModules(
        config: EspOutboundConfig
    ): List<Module> {
        return listOf(EspOutboundGuiceModule(config))
    }

    override val outboundConfigClass = EspOutboundConfig::class.java

    override fun getValidCustomFormatMetadataClasses(): List<Class<out OutboundMetadata>> =
        EspOutboundConfig.validCustomFormatMetadataClasses

    override fun getValidCustomRoutingClasses(): List<Class<*>> =
        EspOutboundConfig.validCustomRoutingClasses

    override fun getValidInbuiltFormats(): List<Class<out OutboundMessageFormatConfig>> =
        EspOutboundConfig.validInbuiltFormatClasses
}

fun main(args: Array<String>) = EspOutboundConnector()
    .run { start(args) }
