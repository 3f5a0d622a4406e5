/*
 * Holds the outbound connector settings that Jackson binds from keys such as bin-transforms and
 * port-based-config, fills any unset setting with a default, and passes every value to
 * BaseOutboundConfig. After the superclass is constructed, the init block calls
 * fixParentForChildren once on the finished object.
 */
package com.aerospike.connect.outbound.config

import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.outbound.bintransform.BinTransformConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.transformer.CustomOutboundRecordTransformerConfig
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * When a key is absent, optional sections stay null, both maps are empty, the service gets port
 * 8080 and console logging is enabled.
 */
open class DefaultOutboundConfig(
    @JsonProperty("bin-transforms")
    override val binTransforms: BinTransformConfig? = null,
    override val routing: RoutingConfig? = null,
    @JsonProperty("format")
    override val messageFormat: OutboundMessageFormatConfig? = null,
    @JsonProperty("custom-transformer")
    override val customTransformer: CustomOutboundRecordTransformerConfig? = null,
    override val namespaces: Map<String, DefaultXdrExchangeNamespaceConfig> = mapOf(),
    override val service: ConnectServerConfig = ConnectServerConfig(port = listOf(8080)),
    override val logging: LoggingConfig = LoggingConfig(enableConsoleLogging = true),
    @JsonProperty("port-based-config")
    override val portBasedRecordProcessingConfig: Map<Int, DefaultXdrExchangeProcessingConfig> = mapOf()
) : BaseOutboundConfig(
    binTransforms = binTransforms,
    routing = routing,
    messageFormat = messageFormat,
    customTransformer = customTransformer,
    namespaces = namespaces,
    service = service,
    logging = logging,
    portBasedRecordProcessingConfig = portBasedRecordProcessingConfig) {
    init {
        // Runs after BaseOutboundConfig's constructor has received all ten constructor values, so
        // it sees the final namespaces and port-based maps rather than partly set fields.
        fixParentForChildren()
    }
}
