/*
 * Builds the command-line entry point for the XDR proxy by specializing a generic outbound
 * connector base with the proxy's own config type. The overrides supply the config class and
 * logger levels, plus the accepted format and metadata classes taken from XdrProxyConfig. They
 * also accept no custom routing classes, extend the Jackson module with the proxy's deserializers,
 * and return one Guice module built from the parsed config. main creates the connector and passes
 * the raw arguments to start.
 */
package com.aerospike.connect.xdr.proxy

import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.server.OutboundConnector
import com.aerospike.connect.xdr.proxy.config.XdrProxyConfig
import com.aerospike.connect.xdr.proxy.inject.XdrProxyGuiceModule
import com.fasterxml.jackson.databind.module.SimpleModule
import com.google.inject.Module
import picocli.CommandLine

@CommandLine.Command(name = "aerospike-xdr-proxy", description = ["proxies Aerospike records from xdr source to destination"])
class XdrProxyConnector : OutboundConnector<XdrProxyConfig>() {

    override val outboundConfigClass = XdrProxyConfig::class.java

    /**
     * Keys are logger names and values are level names; both the plain and the relocated netty
     * package are pinned to error.
     */
    override fun getCustomDefaultLevels(): Map<String, String> {
        return mapOf(
                "io.netty" to "error",
                "com.aerospike.shaded.io.netty" to "error"
        )
    }

    override fun getValidCustomFormatMetadataClasses(): List<Class<out OutboundMetadata>> {
        return XdrProxyConfig.validCustomFormatMetadataClasses
    }

    /**
     * An empty list means no custom routing class is accepted, which matches the placeholder
     * static route set in XdrProxyConfig.
     */
    override fun getValidCustomRoutingClasses(): List<Class<*>> {
        return emptyList()
    }

    override fun getValidInbuiltFormats(): List<Class<out OutboundMessageFormatConfig>> {
        return XdrProxyConfig.validInbuiltFormatClasses
    }

    /**
     * The base module is extended in place, so whatever it already registers stays next to the
     * namespace and dispatch deserializers.
     */
    override fun getConfigParsingJsonModule(): SimpleModule {
        val module = super.getConfigParsingJsonModule()
        XdrProxyConfig.addDeserializers(module)
        return module
    }

    override fun getOutboundServerGuiceModules(config: XdrProxyConfig): List<Module> {
        return listOf(XdrProxyGuiceModule(config))
    }

}

fun main(args: Array<String>) {
    XdrProxyConnector().start(args)
}
