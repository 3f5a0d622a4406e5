/*
 * Declares one level of outbound dispatch settings: optional bin renaming, routing, message format
 * and custom transformer. It also declares a step that merges settings with another possibly null
 * config, and a check against caller-supplied lists of allowed format, metadata and route classes.
 */
package com.aerospike.connect.outbound.config

import com.aerospike.connect.outbound.converter.BinTransformConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.transformer.CustomOutboundRecordTransformerConfig

interface XdrExchangeDispatchConfig {
    val binTransforms: BinTransformConfig?
    val routing: RoutingConfig?
    val messageFormat: OutboundMessageFormatConfig?
    val customTransformer: CustomOutboundRecordTransformerConfig?
    val xdrExchangeDispatchConfig: XdrExchangeDispatchConfig
    val isLeafConfig: Boolean

    fun merge(incoming: XdrExchangeDispatchConfig?): XdrExchangeDispatchConfig

    /**
     * Throws when the settings fail the check; the three lists give the accepted classes for
     * built-in formats, custom format metadata and custom routes.
     */
    @Throws(Exception::class)
    fun validate(
        validInbuiltFormatClasses: List<Class<out OutboundMessageFormatConfig>>,
        validCustomFormatMetadataClasses: List<Class<out OutboundMetadata>>,
        validCustomRouteClasses: List<Class<*>>
    )
}
