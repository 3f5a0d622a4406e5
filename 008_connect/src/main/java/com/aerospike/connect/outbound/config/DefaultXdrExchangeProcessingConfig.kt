/*
 * Binds one processing configuration from JSON with Jackson. Each constructor parameter maps to a
 * hyphenated key, and a missing key falls back to null or an empty collection. Every value is
 * passed unchanged to BaseXdrExchangeProcessingConfig. Once the object is built, the init block
 * calls fixParentForChildren. The companion object picks a batching for a configuration that sets
 * none.
 */
package com.aerospike.connect.outbound.config

import com.aerospike.connect.outbound.batching.BatchingConfig
import com.aerospike.connect.outbound.bintransform.BinTransformConfig
import com.aerospike.connect.outbound.format.CustomOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.ordering.RecordOrderingConfig
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.transformer.CustomOutboundRecordTransformerConfig
import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Each property is overridden here and also passed to the base constructor, so the base type and
 * this type see the same values. Either "message-key" or its alias "doc-id" fills
 * destinationIdSource. The set of ignored errors accepts elements of any type.
 */
class DefaultXdrExchangeProcessingConfig(

    @JsonProperty("bin-transforms")
    override val binTransforms: BinTransformConfig? = null,

    override val routing: RoutingConfig? = null,

    @JsonProperty("format")
    override val messageFormat: OutboundMessageFormatConfig? = null,

    @JsonProperty("record-ordering")
    override val recordOrdering: RecordOrderingConfig? = null,

    @JsonProperty("custom-transformer")
    override val customTransformer: CustomOutboundRecordTransformerConfig? = null,

    override val batching: BatchingConfig? = null,

    @JsonAlias("doc-id")
    @JsonProperty("message-key")
    override val destinationIdSource: DynamicFieldSource? = null,

    override val namespaces: Map<String, DefaultXdrExchangeNamespaceConfig> = emptyMap(),

    @JsonProperty("ignore-error-codes")
    override val ignoreErrors: Set<Any> = emptySet(),
    ) : BaseXdrExchangeProcessingConfig(
    binTransforms, routing, messageFormat, recordOrdering, customTransformer, batching, destinationIdSource,
    namespaces, ignoreErrors
) {

    init {
        // Every property is a constructor parameter, so all of them, namespaces included, are
        // already assigned when this call runs.
        fixParentForChildren()
    }

    /**
     * Example: a CustomOutboundMessageFormatConfig with a formatterClass gives null. Any other
     * format, including a null one, gives defaultInitializer's defaultBatching, or null when no
     * default initializer is set.
     */
    companion object {
        /**
         * The batching of a configuration that sets none: the connector's default batching, unless its format
         * formats single records (a custom format with a formatter class).
         */
        fun getDefaultBatching(messageFormat: OutboundMessageFormatConfig?): BatchingConfig? =
            if ((messageFormat as? CustomOutboundMessageFormatConfig)?.formatterClass != null) null
            else DefaultXdrExchangeProcessingConfigInitializer.defaultInitializer?.defaultBatching
    }
}
