package com.aerospike.connect.outbound.router

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "mode",
)
/**
 * The value of the "mode" property picks the subclass, e.g. "mode": "path" builds a
 * PathOutboundRoutingConfig.
 */
@JsonSubTypes(
    JsonSubTypes.Type(value = StaticOutboundRoutingConfig::class, name = "static"),
    JsonSubTypes.Type(value = BinValueOutboundRoutingConfig::class, name = "bin"),
    JsonSubTypes.Type(value = SetNameOutboundRoutingConfig::class, name = "set"),
    JsonSubTypes.Type(value = NamespaceOutboundRoutingConfig::class, name = "namespace"),
    JsonSubTypes.Type(value = PathOutboundRoutingConfig::class, name = "path"),
    JsonSubTypes.Type(value = StaticMultiDestinationRoutingConfig::class, name = "static-multi-destination"),
    JsonSubTypes.Type(value = CustomOutboundRoutingConfig::class, name = "custom"),
    JsonSubTypes.Type(value = SkipOutboundRoutingConfig::class, name = "skip"),
)
sealed interface RoutingConfig {
    /**
     * The map of extra properties got from JSON for the deep derived configuration classes
     * which is not supported by main config
     */
    val extraProps: Map<String, Any>
        get() = mapOf()

    /**
     * valid values for extra props for this specific config class
     */
    val validExtraPropValues: List<String>
        get() = listOf()

    fun validate() {
        // Any extra key missing from the allowed list is rejected, e.g. extras {a, b} with allowed
        // [a] fail with "unknown properties b".
        val unknownProps = extraProps.filter { !validExtraPropValues.contains(it.key) }.keys
        // With the default empty extras this check always passes.
        if (unknownProps.isNotEmpty()) {
            throw Exception("unknown properties ${unknownProps.joinToString(", ")}")
        }
    }
    /**
     * Must equal the id under which the injectable allowed values are registered, or Jackson
     * cannot supply validExtraPropValues.
     */
    companion object {
        // this matches the json-passed property to be injected by Jackson
        const val VALID_EXTRA_PROP_VALUES_ID = "com.aerospike.connect.outbound.router.RoutingConfig.VALID_EXTRA_PROP_VALUES"
    }
}
