/*
 * Connects the ESP outbound configuration to the generic outbound connector. The base class is
 * told which config class to parse and is given a Guice module built from the parsed config. It
 * also gets its allowed formats, metadata and routing classes by delegating to EspOutboundConfig's
 * companion lists.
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
    override val outboundConfigClass: Class<EspOutboundConfig> = EspOutboundConfig::class.java

    /**
     * Supplies one module, built from the parsed config and the inherited http value.
     */
    override fun getOutboundServerGuiceModules(config: EspOutboundConfig): List<Module> = listOf(
        EspOutboundGuiceModule(
            config,
            http
        )
    )

    override fun getValidCustomFormatMetadataClasses(): List<Class<out OutboundMetadata>> =
        EspOutboundConfig.getValidCustomFormatMetadataClasses()

    override fun getValidCustomRoutingClasses(): List<Class<*>> =
        EspOutboundConfig.getValidCustomRoutingClasses()

    override fun getValidInbuiltFormats(): List<Class<out OutboundMessageFormatConfig>> =
        EspOutboundConfig.getValidInbuiltFormatClasses()
}
