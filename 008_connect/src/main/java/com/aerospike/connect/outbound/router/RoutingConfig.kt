/*
 * Jackson picks the concrete routing config from the JSON "mode" property, mapping each listed
 * name to its subclass. The interface's defaults give empty extra properties and an empty list of
 * allowed names, so validate passes unless an implementation overrides both.
 */
package com.aerospike.connect.outbound.router

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(
    use= JsonTypeInfo.Id.NAME,
    include= JsonTypeInfo.As.PROPERTY,
    property = "mode"
)
@JsonSubTypes(
        JsonSubTypes.Type(value  = StaticOutboundRoutingConfig::class, name = "static"),
        JsonSubTypes.Type(value  = BinValueOutboundRoutingConfig::class, name = "bin"),
        JsonSubTypes.Type(value  = SetNameOutboundRoutingConfig::class, name = "set"),
        JsonSubTypes.Type(value  = NamespaceOutboundRoutingConfig::class, name = "namespace"),
        JsonSubTypes.Type(value  = PathOutboundRoutingConfig::class, name = "path"),
        JsonSubTypes.Type(value  = StaticMultiDestinationRoutingConfig::class, name = "static-multi-destination"),
        JsonSubTypes.Type(value  = CustomOutboundRoutingConfig::class, name = "custom"),
        JsonSubTypes.Type(value  = SkipOutboundRoutingConfig::class, name = "skip"),
)
interface RoutingConfig  {
    companion object {
        /**
         * Key under which Jackson injects the allowed extra property names, as
         * SetNameOutboundRoutingConfig does.
         */
        const val VALID_EXTRA_PROP_VALUES_ID = "com.aerospike.connect.outbound.router.RoutingConfig.VALID_EXTRA_PROP_VALUES"
    }

    val extraProps: Map<String, Any>
        get() { return mapOf() }

    val validExtraPropValues: List<String>
        get() = listOf()

    fun validate() {
        // For extraProps {a=1, b=2} and allowed [a], only b is left, so this throws "unknown
        // properties b".
        val unknownProps = extraProps.filter { entry -> ! validExtraPropValues.contains(entry.key) }.keys
        if (unknownProps.isNotEmpty()) {
            throw Exception("unknown properties ${unknownProps.joinToString(separator=", ")}")
        }
    }
}
