package com.aerospike.connect.outbound.config

import com.aerospike.connect.outbound.batching.BatchingConfig
import com.aerospike.connect.outbound.bintransform.BinTransformConfig
import com.aerospike.connect.outbound.ordering.RecordOrderingConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.transformer.CustomOutboundRecordTransformerConfig
import com.fasterxml.jackson.annotation.JsonProperty
import lombok.Generated

abstract class BaseXdrExchangeProcessingConfig(
    @JsonProperty("bin-transforms")
    binTransforms: BinTransformConfig?,
    routing: RoutingConfig?,
    @JsonProperty("format")
    messageFormat: OutboundMessageFormatConfig?,
    recordOrdering: RecordOrderingConfig?,
    @JsonProperty("custom-transformer")
    customTransformer: CustomOutboundRecordTransformerConfig? = null,
    batching: BatchingConfig? = null,
    destinationIdSource: DynamicFieldSource? = null,
    namespaces: Map<String, XdrExchangeNamespaceConfig> = mapOf(),
    ignoreErrors: Set<Any> = emptySet(),
) : DefaultXdrExchangeDispatchConfig(binTransforms, routing, messageFormat, recordOrdering, customTransformer,
    batching, destinationIdSource, ignoreErrors), XdrExchangeProcessingConfig {

    override val binTransforms: BinTransformConfig? = binTransforms
    override val routing: RoutingConfig? = routing
    override val messageFormat: OutboundMessageFormatConfig? = messageFormat
    override val customTransformer: CustomOutboundRecordTransformerConfig? = customTransformer
    override val namespaces: Map<String, XdrExchangeNamespaceConfig> = namespaces

    override fun validate(
        validInbuiltFormatClasses: List<Class<out OutboundMessageFormatConfig>>,
        validInbuiltPayloadFormatClasses: List<Class<out OutboundMessageFormatConfig>>,
        validCustomFormatMetadataClasses: List<Class<out OutboundMetadata>>,
        validCustomRouteClasses: List<Class<*>>
    ) {
        super.validate(validInbuiltFormatClasses, validInbuiltPayloadFormatClasses,
            validCustomFormatMetadataClasses, validCustomRouteClasses)
        validateNamespacesConfig(
            validInbuiltFormatClasses,
            validInbuiltPayloadFormatClasses,
            validCustomFormatMetadataClasses,
            validCustomRouteClasses
        )
    }

    override fun isLeafConfig(): Boolean = namespaces.isEmpty()

    override fun getXdrExchangeDispatchConfig(namespace: String, set: String?): Array<XdrExchangeDispatchConfig> {
        val namespaceSetConfig = getNamespaceSetConfig(namespace, set)
        return arrayOf(getXdrExchangeDispatchConfig(namespaceSetConfig.first, namespaceSetConfig.second))
    }

    fun getNamespaceSetConfig(namespace: String, set: String?): Pair<XdrExchangeNamespaceConfig?, XdrExchangeDispatchConfig?> {
        val namespaceConfig = namespaces[namespace]
        val setConfig = if (namespaceConfig != null && set != null)  namespaceConfig.sets[set] else null
        return Pair(namespaceConfig, setConfig)
    }

    // The set config wins over the namespace config, which wins over this config.
    fun getXdrExchangeDispatchConfig(
        namespaceConfig: XdrExchangeNamespaceConfig?,
        setConfig: XdrExchangeDispatchConfig? = null
    ): XdrExchangeDispatchConfig {
        return setConfig?.getXdrExchangeDispatchConfig() ?: namespaceConfig?.getXdrExchangeDispatchConfig()
        ?: getXdrExchangeDispatchConfig()
    }

    private fun validateNamespacesConfig(validInbuiltFormatClasses: List<Class<out OutboundMessageFormatConfig>>,
                                              validInbuiltPayloadFormatClasses: List<Class<out OutboundMessageFormatConfig>>,
                                              validCustomFormatMetadataClasses: List<Class<out OutboundMetadata>>,
                                              validCustomRouteClasses: List<Class<*>>) {
        namespaces.forEach { (namespace, config) ->
            try {
                config.validate(validInbuiltFormatClasses, validInbuiltPayloadFormatClasses,
                    validCustomFormatMetadataClasses, validCustomRouteClasses)
            } catch (e: Exception) {
                throw Exception("invalid config for namespace $namespace: ${e.message}")
            }
        }
    }

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as BaseXdrExchangeProcessingConfig

        if (binTransforms != other.binTransforms) return false
        if (routing != other.routing) return false
        if (messageFormat != other.messageFormat) return false
        if (namespaces != other.namespaces) return false

        return true
    }

    @Generated
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (binTransforms?.hashCode() ?: 0)
        result = 31 * result + (routing?.hashCode() ?: 0)
        result = 31 * result + (messageFormat?.hashCode() ?: 0)
        result = 31 * result + namespaces.hashCode()
        return result
    }

    @Generated
    override fun toString(): String {
        return "XdrExchangeProcessingConfig(binTransforms=$binTransforms, routing=$routing, " +
                "messageFormat=$messageFormat, namespaces=$namespaces)"
    }

    protected open fun fixParentForChildren() {
        namespaces.values.forEach {
            if (it is DefaultXdrExchangeDispatchConfig) {
                it.parent = this
            }
        }
    }
}
