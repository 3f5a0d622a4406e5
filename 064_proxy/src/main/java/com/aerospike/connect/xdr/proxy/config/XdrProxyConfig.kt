/*
 * Holds the proxy's configuration as read from YAML and exposes it as an OutboundConfig. Jackson
 * builds it through the secondary constructor, which accepts only service, aerospike and logging.
 * The remaining outbound settings always take the primary constructor's defaults, and
 * binTransforms is set to null. validate() checks the three own sections before running the
 * inherited outbound checks.
 */
package com.aerospike.connect.xdr.proxy.config

import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.outbound.config.OutboundConfig
import com.aerospike.connect.outbound.config.OutboundNamespaceConfig
import com.aerospike.connect.outbound.converter.BinTransformConfig
import com.aerospike.connect.outbound.format.AerospikeOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.router.StaticOutboundRoutingConfig
import com.aerospike.connect.outbound.router.TopicOutboundRoute
import com.aerospike.connect.outbound.router.TopicOutboundRouteType
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class XdrProxyConfig(
    val service: ConnectServerConfig = ConnectServerConfig(port = 8080),
    val aerospikeClient: AerospikeClientConfig,
    val logging: LoggingConfig = LoggingConfig(enableConsoleLogging = true),
    override val messageFormat: OutboundMessageFormatConfig =
        AerospikeOutboundMessageFormatConfig(),
    override val binTransforms: BinTransformConfig?,
    override val routing: RoutingConfig =
        StaticOutboundRoutingConfig<TopicOutboundRoute>(
            type = TopicOutboundRouteType.TOPIC,
            dest = "default"),
    override val namespaces: Map<String, OutboundNamespaceConfig> = mapOf()
) : OutboundConfig {

    /**
     * The YAML key for the client section is aerospike, not aerospikeClient, and it must be
     * present. If service is absent, it falls back to port 8080.
     */
    @JsonCreator
    constructor(
        service: ConnectServerConfig = ConnectServerConfig(port = 8080),
        @JsonProperty("aerospike", required = true)
        aerospikeClient: AerospikeClientConfig,
        logging: LoggingConfig = LoggingConfig(enableConsoleLogging = true)
    ) : this(service, aerospikeClient, logging, binTransforms = null)

    /**
     * Matches the default routing, which is a static topic route with destination default.
     */
    override fun routeType(): Class<TopicOutboundRoute> = TopicOutboundRoute::class.java

    override fun validate() {
        service.validate()
        aerospikeClient.validate()
        logging.validate()
        super.validate()
    }
}
