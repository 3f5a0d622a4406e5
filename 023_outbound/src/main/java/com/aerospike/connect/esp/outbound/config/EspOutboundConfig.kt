/*
 * Holds the ESP outbound settings. The shared options are passed on to DefaultOutboundConfig, and
 * this class adds a worker thread pool size and a map of named HTTP destinations. The destination
 * id source is always DynamicFieldSourceNone, so it cannot be configured here. validate runs the
 * base checks first, then checks the pool size, the destinations, the top-level and per-port
 * routing, and logging, and it throws on the first failure. EspOutboundConnector reports the
 * companion lists to the base connector.
 */
package com.aerospike.connect.esp.outbound.config

import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.outbound.batching.BatchingConfig
import com.aerospike.connect.outbound.bintransform.BinTransformConfig
import com.aerospike.connect.outbound.config.DefaultOutboundConfig
import com.aerospike.connect.outbound.config.DefaultXdrExchangeNamespaceConfig
import com.aerospike.connect.outbound.config.DefaultXdrExchangeProcessingConfig
import com.aerospike.connect.outbound.config.DynamicFieldSourceNone
import com.aerospike.connect.outbound.esp.EspOutboundMetadata
import com.aerospike.connect.outbound.format.AvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.FlatJsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.JsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.MessagePackOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.XdrOutboundMessageFormatConfig
import com.aerospike.connect.outbound.ordering.RecordOrderingConfig
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.router.StaticMultiDestinationRoutingConfig
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.transformer.CustomOutboundRecordTransformerConfig
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Parameters without val go only to the base class, and executorThreadPoolSize and destinations
 * are the two properties this class adds. The pool size defaults to twice the processor count, for
 * example 8 on a 4-core host.
 */
class EspOutboundConfig(
    @JsonProperty("bin-transforms")
    binTransforms: BinTransformConfig? = null,

    routing: RoutingConfig? = null,

    @JsonProperty("format")
    messageFormat: OutboundMessageFormatConfig = XdrOutboundMessageFormatConfig(),

    @JsonProperty("record-ordering")
    recordOrdering: RecordOrderingConfig? = null,

    @JsonProperty("custom-transformer")
    customTransformer: CustomOutboundRecordTransformerConfig? = null,

    batching: BatchingConfig? = null,

    namespaces: Map<String, DefaultXdrExchangeNamespaceConfig> = mapOf(),

    service: ConnectServerConfig = ConnectServerConfig(
        ports = listOf(8080),
    ),

    logging: LoggingConfig = LoggingConfig(
        enableConsoleLogging = true,
    ),

    @JsonProperty("port-based-config")
    portBasedRecordProcessingConfig: Map<Int, DefaultXdrExchangeProcessingConfig> =
        emptyMap(),

    @JsonProperty("executor-thread-pool-size")
    val executorThreadPoolSize: Int =
        Runtime.getRuntime().availableProcessors() * 2,

    val destinations: Map<String, EspOutboundDestinationConfig> = mapOf(),
) : DefaultOutboundConfig(
    binTransforms = binTransforms,
    routing = routing,
    messageFormat = messageFormat,
    recordOrdering = recordOrdering,
    customTransformer = customTransformer,
    batching = batching,
    destinationIdSource = DynamicFieldSourceNone(),
    namespaces = namespaces,
    service = service,
    logging = logging,
    portBasedRecordProcessingConfig = portBasedRecordProcessingConfig,
) {
    // Two configs are equal only if they have the same runtime class, equal base fields according
    // to super.equals, and equal pool size and destinations.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as EspOutboundConfig

        if (executorThreadPoolSize != other.executorThreadPoolSize) return false
        if (destinations != other.destinations) return false

        return true
    }

    // Combines the base hash with the two added fields using the 31 multiplier, covering the same
    // fields that equals compares.
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + executorThreadPoolSize
        result = 31 * result + destinations.hashCode()
        return result
    }

    override fun toString(): String {
        return "EspOutboundConfig(" +
                "executorThreadPoolSize=$executorThreadPoolSize, " +
                "destinations=$destinations, " +
                "base=${super.toString()})"
    }

    override fun validate(
        validInbuiltFormatClasses:
        List<Class<out OutboundMessageFormatConfig>>,

        validInbuiltPayloadFormatClasses:
        List<Class<out OutboundMessageFormatConfig>>,

        validCustomFormatMetadataClasses:
        List<Class<out OutboundMetadata>>,

        validCustomRouteClasses: List<Class<*>>,
    ) {
        // The base checks run first, so their errors appear before any ESP-specific error.
        super.validate(
            validInbuiltFormatClasses,
            validInbuiltPayloadFormatClasses,
            validCustomFormatMetadataClasses,
            validCustomRouteClasses,
        )

        // Values of 0 or 1 fail. The default passes even on a single-core host, where it is 2.
        require(executorThreadPoolSize >= 2) {
            "executor-thread-pool-size $executorThreadPoolSize " +
                    "should be greater than 1"
        }

        // Destinations are checked before routing, so an empty destinations map fails with its own
        // message before any route is compared against destination names.
        validateDestinations()
        validateRouting()
        logging.validate()
    }

    private fun validateRouting() {
        // The top-level route is labelled with its own string form and each per-port route with
        // its port, so an error shows which route failed.
        routing?.also { validateRoutingConfig(it, "routing: $it") }
        portBasedRecordProcessingConfig.forEach { (port, processingConfig) ->
            processingConfig.routing?.also { validateRoutingConfig(it, "port: $port") }
        }
    }

    private fun validateDestinations() {
        require(destinations.isNotEmpty()) { "at least one destination is required" }
        // A name must start with a letter, underscore, colon or hyphen and continue with letters,
        // digits, underscores, colons or hyphens. For example, dest-1 and :a pass, while 1dest,
        // "my dest" and an empty name fail.
        val regex = "[a-zA-Z_:-][a-zA-Z0-9_:-]*".toRegex()
        destinations.forEach { (name, conf) ->
            require(regex.matches(name)) {
                "invalid destination name $name - should be a valid identifier " +
                        "matching the regex $regex"
            }
            // A failure inside a destination's own validate is rethrown with destination:<name>
            // added in front of its message, and the original exception is kept as the cause.
            try {
                conf.validate()
            } catch (e: Exception) {
                throw Exception("destination:$name - ${e.message}", e)
            }
        }
        // URLs are compared case-insensitively across all destinations.
        val duplicateUrls = destinations
            .values
            .asSequence()
            .map { it.urls }
            .flatten()
            .map { it.lowercase() }
            .groupBy { it }
            .filter { it.value.size > 1 }
            .map { it.key }

        require(duplicateUrls.isEmpty()) { "duplicate URLs: $duplicateUrls" }
    }

    // Runs the route's own validate. Only for static multi-destination routing does it then
    // require every destination the route names to be a key of destinations; other routing types
    // get no name check.
    private fun validateRoutingConfig(
        routingConfig: RoutingConfig,
        message: String? = null
    ) {
        routingConfig.validate()
        // With the message "port: 9000" the error starts with "[port: 9000] ", and with no message
        // there is no prefix.
        val prefix = message?.let { "[$it] " } ?: ""

        when (routingConfig) {
            is StaticMultiDestinationRoutingConfig -> {
                require(
                    destinations.keys.containsAll(
                        routingConfig.destinations.map { it.destination }
                    ),
                ) {
                    "${prefix}invalid destinations ${routingConfig.destinations} - " +
                            "should be one of ${destinations.keys}"
                }
            }
            else -> Unit
        }
    }

    companion object {
        val validInbuiltFormatClasses: List<Class<out OutboundMessageFormatConfig>> = listOf(
            AvroOutboundMessageFormatConfig::class.java,
            FlatJsonOutboundMessageFormatConfig::class.java,
            JsonOutboundMessageFormatConfig::class.java,
            MessagePackOutboundMessageFormatConfig::class.java,
            XdrOutboundMessageFormatConfig::class.java,
        )

        val validCustomRoutingClasses = listOf(String::class.java)

        /**
         * EspOutboundMetadata is the only accepted custom format metadata class.
         */
        val validCustomFormatMetadataClasses: List<Class<out OutboundMetadata>> = listOf(
            EspOutboundMetadata::class.java
        )
    }
}
