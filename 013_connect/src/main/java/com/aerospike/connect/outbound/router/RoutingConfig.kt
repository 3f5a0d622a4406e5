/*
 * Jackson picks the concrete routing config from the JSON "mode" property, where static, bin, set,
 * namespace and path each name one config class.
 */
package com.aerospike.connect.outbound.router

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "mode"
)
@JsonSubTypes(
    JsonSubTypes.Type(value = StaticOutboundRoutingConfig::class, name = "static"),
    JsonSubTypes.Type(value = BinValueOutboundRoutingConfig::class, name = "bin"),
    JsonSubTypes.Type(value = SetNameOutboundRoutingConfig::class, name = "set"),
    JsonSubTypes.Type(value = NamespaceOutboundRoutingConfig::class, name = "namespace"),
    JsonSubTypes.Type(value = PathOutboundRoutingConfig::class, name = "path")
)
interface RoutingConfig {
    /**
     * The default body does nothing, so a class that does not override it accepts any settings.
     */
    @Throws(Exception::class)
    fun validate() {
    }
}
