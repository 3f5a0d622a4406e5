/*
 * Bin selection modes that Jackson reads from a "type" property of all, specified or none.
 */
package com.aerospike.connect.outbound.bintransform

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = BinSelectionConfigAll::class, name = "all"),
    JsonSubTypes.Type(value = BinSelectionConfigSpecified::class, name = "specified"),
    JsonSubTypes.Type(value = BinSelectionConfigNone::class, name = "none"),
)
sealed interface BinSelectionConfig {
    /**
     * No-op default, kept by All and None; Specified overrides it.
     */
    fun validate() = Unit
}
