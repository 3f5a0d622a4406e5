/*
 * Describes a dispatch config that can be looked up per exchange, per namespace or per set, where
 * each nullable setting may be left unset. merge combines this config with an incoming one that
 * may be null. isLeafConfig and getXdrExchangeDispatchConfig tell callers which config actually
 * applies.
 */
package com.aerospike.connect.outbound.config

import com.aerospike.connect.outbound.batching.BatchingConfig
import com.aerospike.connect.outbound.bintransform.BinTransformConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.ordering.RecordOrderingConfig
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.transformer.CustomOutboundRecordTransformerConfig

/**
 * The XdrExchangeDispatchConfig exposes methods that allow discovery of exchange-wide (i.e. exchange
 * as opposed to, for example, message-level) attributes.
 */
interface XdrExchangeDispatchConfig {
    val binTransforms: BinTransformConfig?
    val routing: RoutingConfig?
    val messageFormat: OutboundMessageFormatConfig?
    val customTransformer: CustomOutboundRecordTransformerConfig?
    val recordOrdering: RecordOrderingConfig?
    val batching: BatchingConfig?
    val destinationIdSource: DynamicFieldSource?
    val ignoreErrors: Set<Any>
    val connectorSpecificProps: Map<String, Any>
    /**
     * Implementations throw when the configured formats, metadata or routes are not among the
     * given lists of allowed classes.
     */
    @Throws(Exception::class)
    fun validate(
        validInbuiltFormatClasses: List<Class<out OutboundMessageFormatConfig>>,
        validInbuiltPayloadFormatClasses: List<Class<out OutboundMessageFormatConfig>>,
        validCustomFormatMetadataClasses: List<Class<out OutboundMetadata>>,
        validCustomRouteClasses: List<Class<*>>
    )
    fun getXdrExchangeDispatchConfig(): XdrExchangeDispatchConfig
    fun isLeafConfig(): Boolean
    fun merge(incoming: XdrExchangeDispatchConfig?): XdrExchangeDispatchConfig

    /**
     * Reads batching from the config that getXdrExchangeDispatchConfig() returns, not from this
     * object's own field. If batching is null, or enabled is false, the result is false.
     */
    val isBatchingEnabled: Boolean get() = getXdrExchangeDispatchConfig().batching?.enabled == true
}
