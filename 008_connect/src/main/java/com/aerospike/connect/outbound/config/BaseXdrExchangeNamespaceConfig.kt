/*
 * Configures one namespace: the dispatch settings it shares with other levels go to
 * DefaultXdrExchangeDispatchConfig, and per-set overrides stay here. validate checks the
 * namespace's own settings through the base class, then each set config, adding the set name to
 * any failure message. The namespace counts as a leaf only when it has no sets, and
 * fixParentForChildren makes it the parent of its set configs. equals and hashCode combine base
 * state with bin transforms, routing, format, custom transformer and sets.
 */
package com.aerospike.connect.outbound.config

import com.aerospike.connect.outbound.batching.BatchingConfig
import com.aerospike.connect.outbound.bintransform.BinTransformConfig
import com.aerospike.connect.outbound.ordering.RecordOrderingConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.transformer.CustomOutboundRecordTransformerConfig
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Every constructor argument except sets is forwarded to the base class, so sets exist only at
 * this level.
 */
abstract class BaseXdrExchangeNamespaceConfig(
    @JsonProperty("bin-transforms")
    override val binTransforms: BinTransformConfig? = null,
    override val routing: RoutingConfig? = null,
    @JsonProperty("format")
    override val messageFormat: OutboundMessageFormatConfig? = null,
    override val recordOrdering: RecordOrderingConfig? = null,
    @JsonProperty("custom-transformer")
    override val customTransformer: CustomOutboundRecordTransformerConfig? = null,
    override val batching: BatchingConfig? = null,
    override val destinationIdSource: DynamicFieldSource? = null,
    override val sets: Map<String, XdrExchangeDispatchConfig> = emptyMap(),
    override val ignoreErrors: Set<Any> = emptySet(),
) : DefaultXdrExchangeDispatchConfig(
    binTransforms = binTransforms,
    routing = routing,
    messageFormat = messageFormat,
    recordOrdering = recordOrdering,
    customTransformer = customTransformer,
    batching = batching,
    destinationIdSource = destinationIdSource,
    ignoreErrors = ignoreErrors,
), XdrExchangeNamespaceConfig {

    override fun validate(
        validInbuiltFormatClasses: List<Class<out OutboundMessageFormatConfig>>,
        validInbuiltPayloadFormatClasses: List<Class<out OutboundMessageFormatConfig>>,
        validCustomFormatMetadataClasses: List<Class<out OutboundMetadata>>,
        validCustomRouteClasses: List<Class<*>>
    ) {
        // The namespace's own settings are validated before any of its set overrides.
        super.validate(
            validInbuiltFormatClasses = validInbuiltFormatClasses,
            validInbuiltPayloadFormatClasses = validInbuiltPayloadFormatClasses,
            validCustomFormatMetadataClasses = validCustomFormatMetadataClasses,
            validCustomRouteClasses = validCustomRouteClasses
        )
        // Sets are checked one by one and the first failure stops validation, with the message
        // prefixed by the set name; for example, set "users" gives "invalid configuration for set
        // users: <original message>".
        sets.forEach { (set, config) ->
            try {
                config.validate(
                    validInbuiltFormatClasses = validInbuiltFormatClasses,
                    validInbuiltPayloadFormatClasses = validInbuiltPayloadFormatClasses,
                    validCustomFormatMetadataClasses = validCustomFormatMetadataClasses,
                    validCustomRouteClasses = validCustomRouteClasses
                )
            } catch (e: Exception) {
                throw Exception("invalid configuration for set $set: ${e.message}")
            }
        }
    }

    /**
     * A leaf has no set overrides, so dispatch uses only the namespace's own settings.
     */
    override fun isLeafConfig() = sets.isEmpty()

    /**
     * Links each set config of type DefaultXdrExchangeDispatchConfig back to this namespace by
     * assigning its parent, and skips set configs of any other type.
     */
    protected fun fixParentForChildren() {
        sets.forEach { (_, config) ->
            if (config is DefaultXdrExchangeDispatchConfig) {
                config.parent = this
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, so different subclasses never compare equal.
        if (javaClass != other?.javaClass) return false
        // Base dispatch state is compared first, and the checks below add only the fields listed
        // here.
        if (!super.equals(other)) return false

        other as BaseXdrExchangeNamespaceConfig

        if (binTransforms != other.binTransforms) return false
        if (routing != other.routing) return false
        if (messageFormat != other.messageFormat) return false
        if (customTransformer != other.customTransformer) return false
        if (sets != other.sets) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the base hash with the same fields that equals compares, using multiplier 31
        // and 0 for nulls, so equal objects give equal hashes.
        var result = super.hashCode()
        result = 31 * result + (binTransforms?.hashCode() ?: 0)
        result = 31 * result + (routing?.hashCode() ?: 0)
        result = 31 * result + (messageFormat?.hashCode() ?: 0)
        result = 31 * result + (customTransformer?.hashCode() ?: 0)
        result = 31 * result + sets.hashCode()
        return result
    }

    /**
     * Prints only the fields that equals checks here, not the base-class dispatch settings.
     */
    override fun toString(): String {
        return "BaseXdrExchangeNamespaceConfig(binTransforms=$binTransforms, routing=$routing, " +
            "messageFormat=$messageFormat, customTransformer=$customTransformer, sets=$sets)"
    }
}
