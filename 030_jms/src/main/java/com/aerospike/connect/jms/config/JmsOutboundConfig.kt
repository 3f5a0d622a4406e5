/*
 * Holds the connector configuration. The shared outbound settings are passed straight to
 * DefaultOutboundConfig, while the delivery mode and the JMS provider settings are kept here.
 * destinationIdSource is always DynamicFieldSourceNone and cannot be set from configuration.
 * validate runs the base checks before the provider checks, and equals, hashCode and toString add
 * the two JMS fields to the base results. The companion object lists the format, metadata and
 * routing classes this connector accepts.
 */
package com.aerospike.connect.jms.config

import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.outbound.batching.BatchingConfig
import com.aerospike.connect.outbound.bintransform.BinTransformConfig
import com.aerospike.connect.outbound.config.DefaultOutboundConfig
import com.aerospike.connect.outbound.config.DefaultXdrExchangeNamespaceConfig
import com.aerospike.connect.outbound.config.DefaultXdrExchangeProcessingConfig
import com.aerospike.connect.outbound.config.DynamicFieldSourceNone
import com.aerospike.connect.outbound.format.AvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.FlatJsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.JsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.MessagePackOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.jms.JmsOutboundMetadata
import com.aerospike.connect.outbound.ordering.RecordOrderingConfig
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.transformer.CustomOutboundRecordTransformerConfig
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * JMS outbound configuration.
 */
class JmsOutboundConfig(
    @JsonProperty("bin-transforms")
    binTransforms: BinTransformConfig? = null,
    routing: RoutingConfig? = null,
    @JsonProperty("format")
    messageFormat: OutboundMessageFormatConfig? = null,
    @JsonProperty("record-ordering")
    recordOrdering: RecordOrderingConfig? = null,
    @JsonProperty("custom-transformer")
    customTransformer: CustomOutboundRecordTransformerConfig? = null,
    batching: BatchingConfig? = null,
    namespaces: Map<String, DefaultXdrExchangeNamespaceConfig> = emptyMap(),
    service: ConnectServerConfig = ConnectServerConfig(ports = listOf(8080)),
    logging: LoggingConfig = LoggingConfig(enableConsoleLogging = true),
    @JsonProperty("port-based-config")
    portBasedRecordProcessingConfig: Map<Int, DefaultXdrExchangeProcessingConfig> = emptyMap(),
    @JsonProperty("delivery-mode")
    val deliveryMode: JmsDeliveryMode = JmsDeliveryMode.PERSISTENT,
    val jms: JmsProviderConfig,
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

    /**
     * The allowed class lists come from the caller and are passed only to the base check, because
     * the JMS check needs none of them.
     */
    override fun validate(
        validInbuiltFormatClasses: List<Class<out OutboundMessageFormatConfig>>,
        validInbuiltPayloadFormatClasses: List<Class<out OutboundMessageFormatConfig>>,
        validCustomFormatMetadataClasses: List<Class<out OutboundMetadata>>,
        validCustomRouteClasses: List<Class<*>>,
    ) {
        // Base checks run first, so a bad format, metadata or routing class is reported before any
        // provider problem.
        super.validate(
            validInbuiltFormatClasses,
            validInbuiltPayloadFormatClasses,
            validCustomFormatMetadataClasses,
            validCustomRouteClasses,
        )
        // Provider-specific rules are checked by JmsProviderConfig itself.
        jms.validate()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class comparison means a subclass instance never equals a JmsOutboundConfig, which
        // keeps equals symmetric.
        if (javaClass != other?.javaClass) return false
        // Base fields are compared first, and deliveryMode and jms are checked only if those
        // match.
        if (!super.equals(other)) return false

        // The class check above guarantees this cast succeeds.
        other as JmsOutboundConfig

        if (deliveryMode != other.deliveryMode) return false
        if (jms != other.jms) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the same fields as equals, so equal configs hash equally: the base hash first, then
        // each JMS field mixed in with factor 31. For example, a base hash of 1, a deliveryMode
        // hash of 2 and a jms hash of 3 give (31*1+2)*31+3 = 1026.
        var result = super.hashCode()
        result = 31 * result + deliveryMode.hashCode()
        result = 31 * result + jms.hashCode()
        return result
    }

    override fun toString(): String {
        // The JMS fields come first, and the base fields appear under base=.
        return "JmsOutboundConfig(deliveryMode=$deliveryMode, jms=$jms, base=${super.toString()})"
    }

    companion object {
        /**
         * Only JmsOutboundMetadata is accepted as custom format metadata.
         */
        val validCustomFormatMetadataClasses: List<Class<out OutboundMetadata>> = listOf(
            JmsOutboundMetadata::class.java,
        )
        /**
         * String is the only class accepted for custom routing.
         */
        val validCustomRoutingClasses = listOf(
            String::class.java,
        )
        /**
         * Four inbuilt formats are accepted: Avro, flat JSON, JSON and MessagePack.
         */
        val validInbuiltFormatClasses: List<Class<out OutboundMessageFormatConfig>> = listOf(
            AvroOutboundMessageFormatConfig::class.java,
            FlatJsonOutboundMessageFormatConfig::class.java,
            JsonOutboundMessageFormatConfig::class.java,
            MessagePackOutboundMessageFormatConfig::class.java,
        )
    }
}
