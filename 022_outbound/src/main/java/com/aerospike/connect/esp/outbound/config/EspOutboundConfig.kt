package com.aerospike.connect.esp.outbound.config

import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.outbound.config.DefaultOutboundConfig
import com.aerospike.connect.outbound.config.DefaultXdrExchangeNamespaceConfig
import com.aerospike.connect.outbound.config.DefaultXdrExchangeProcessingConfig
import com.aerospike.connect.outbound.converter.BinTransformConfig
import com.aerospike.connect.outbound.esp.EspOutboundMetadata
import com.aerospike.connect.outbound.format.AvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.FlatJsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.JsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.MessagePackOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.XdrOutboundMessageFormatConfig
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.router.StaticMultiDestinationRoutingConfig
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.transformer.CustomOutboundRecordTransformerConfig
import com.fasterxml.jackson.annotation.JsonProperty

import lombok.Generated

class EspOutboundConfig(
    @JsonProperty("bin-transforms")
    binTransforms: BinTransformConfig? = null,
    routing: RoutingConfig? = null,
    @JsonProperty("format")
    messageFormat: OutboundMessageFormatConfig = XdrOutboundMessageFormatConfig(),
    @JsonProperty("custom-transformer")
    customTransformer: CustomOutboundRecordTransformerConfig? = null,
    namespaces: Map<String, DefaultXdrExchangeNamespaceConfig> = emptyMap(),
    service: ConnectServerConfig = ConnectServerConfig(port = listOf(8080)),
    logging: LoggingConfig = LoggingConfig(enableConsoleLogging = true),
    @JsonProperty("port-based-config")
    portBasedRecordProcessingConfig: Map<Int, DefaultXdrExchangeProcessingConfig> = emptyMap(),
    @JsonProperty("executor-thread-pool-size")
    val executorThreadPoolSize: Int = Runtime.getRuntime().availableProcessors() * 2,
    val destinations: Map<String, EspOutboundDestinationConfig> = emptyMap()
) : DefaultOutboundConfig(
    binTransforms,
    routing,
    messageFormat,
    customTransformer,
    namespaces,
    service,
    logging,
    portBasedRecordProcessingConfig
) {
    override fun validate(
        validInbuiltFormatClasses: List<Class<out OutboundMessageFormatConfig>>,
        validCustomFormatMetadataClasses: List<Class<out OutboundMetadata>>,
        validCustomRouteClasses: List<Class<*>>
    ) {
        super.validate(
            validInbuiltFormatClasses,
            validCustomFormatMetadataClasses,
            validCustomRouteClasses
        )
        require(executorThreadPoolSize >= 2) { "executor-thread-pool-size $executorThreadPoolSize should be greater than 1" }
        validateDestinations()
        validateRouting()
        logging.validate()
    }

    private fun validateRouting() {
        routing?.let {
            validateRoutingConfig(it, "routing: $it")
        }

        portBasedRecordProcessingConfig.onEach {
            it.value.routing?.let { routingConfig ->
                validateRoutingConfig(routingConfig, "port: ${it.key}")
            } ?: return@onEach
        }
    }

    private fun validateDestinations() {
        require(destinations.isNotEmpty()) { "at least one destination is required" }
        val destNameRegex = Regex("[a-zA-Z_:-][a-zA-Z0-9_:-]*")
        destinations.forEach { (k, v) ->
            require(k.matches(destNameRegex)) { "invalid destination name $k - should be a valid identifier matching the regex $destNameRegex" }
            try {
                v.validate()
            } catch (e: Exception) {
                // propagate errors with destination names included
                throw Exception("destination:$k - ${e.message}", e)
            }
        }
        // case insensitive URL check
        val dupUrls = destinations.toList()
            .flatMap { (_, v) -> v.urls.map { it.lowercase() } }
            .groupBy { it }
            .filter { it.value.size > 1 }
            .map { it.key }
        require(dupUrls.isEmpty()) { "duplicate URLs: $dupUrls" }
    }

    private fun validateRoutingConfig(routingConfig: RoutingConfig, message: String? = null) {
        routingConfig.validate()
        val msg = message?.let { "[$it] " } ?: ""
        require(
            routingConfig !is StaticMultiDestinationRoutingConfig
                || destinations.keys.containsAll(routingConfig.destinations.map { it.destination })
        ) { msg + "invalid destinations " + (routingConfig as StaticMultiDestinationRoutingConfig).destinations + " - should be one of " + destinations.keys }

    }

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EspOutboundConfig) return false
        if (!super.equals(other)) return false
        if (executorThreadPoolSize != other.executorThreadPoolSize) return false
        if (destinations != other.destinations) return false
        return true
    }

    @Generated
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + executorThreadPoolSize
        result = 31 * result + destinations.hashCode()
        return result
    }

    override fun toString(): String =
        "EspOutboundConfig(executorThreadPoolSize=$executorThreadPoolSize, destinations=$destinations, base=${super.toString()})"

    companion object {
        private val validCustomFormatMetadataClasses =
            listOf<Class<out OutboundMetadata>>(EspOutboundMetadata::class.java)

        private val validCustomRoutingClasses = listOf(String::class.java)

        private val validInbuiltFormatClasses = listOf<Class<out OutboundMessageFormatConfig>>(
            AvroOutboundMessageFormatConfig::class.java,
            FlatJsonOutboundMessageFormatConfig::class.java,
            JsonOutboundMessageFormatConfig::class.java,
            MessagePackOutboundMessageFormatConfig::class.java,
            XdrOutboundMessageFormatConfig::class.java
        )

        fun getValidCustomFormatMetadataClasses(): List<Class<out OutboundMetadata>> =
            validCustomFormatMetadataClasses

        fun getValidCustomRoutingClasses(): List<Class<String>> = validCustomRoutingClasses

        fun getValidInbuiltFormatClasses(): List<Class<out OutboundMessageFormatConfig>> = validInbuiltFormatClasses
    }
}
