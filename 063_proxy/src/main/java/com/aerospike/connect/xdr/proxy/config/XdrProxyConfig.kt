/*
 * Holds the proxy's configuration as an OutboundConfig. Jackson builds it through the secondary
 * constructor, so message format, routing (a static route to the topic default), namespaces and
 * bin transforms always keep their defaults. validate checks the three read sections and then the
 * OutboundConfig rules, and routeType ties routing to topic routes.
 */
package com.aerospike.connect.xdr.proxy.config

import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.outbound.config.BasicOutboundNamespaceConfig
import com.aerospike.connect.outbound.config.OutboundConfig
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
    val service: ConnectServerConfig = ConnectServerConfig(
        ports = listOf(8080),
    ),
    val aerospikeClient: AerospikeClientConfig,
    val logging: LoggingConfig = LoggingConfig(enableConsoleLogging = true),
    override val messageFormat: OutboundMessageFormatConfig = AerospikeOutboundMessageFormatConfig(),
    override val binTransforms: BinTransformConfig? = null,
    override val routing: RoutingConfig = StaticOutboundRoutingConfig(
        type = TopicOutboundRouteType.TOPIC,
        topic = "default",
    ),
    override val namespaces: Map<String, BasicOutboundNamespaceConfig> = emptyMap(),
) : OutboundConfig {

    // Only service, aerospike and logging are read from the config file.
    @JsonCreator
    constructor(
        service: ConnectServerConfig = ConnectServerConfig(
            ports = listOf(8080),
        ),
        @JsonProperty(value = "aerospike", required = true)
        aerospikeClient: AerospikeClientConfig,
        logging: LoggingConfig = LoggingConfig(enableConsoleLogging = true),
    ) : this(service, aerospikeClient, logging, binTransforms = null)

    override fun validate() {
        service.validate()
        aerospikeClient.validate()
        logging.validate()
        super.validate()
    }

    /**
     * Reports TopicOutboundRoute as the route class, matching the TOPIC routing default.
     */
    override val routeType: Class<*>
        get() = TopicOutboundRoute::class.java
}
