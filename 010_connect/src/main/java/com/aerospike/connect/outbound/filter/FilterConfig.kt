/*
 * Jackson polymorphic base for filter configs: the "type" property picks the subtype, and "set"
 * maps to SetNameFilterConfig.
 */
package com.aerospike.connect.outbound.filter

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Configuration for a filter.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = SetNameFilterConfig::class, name = "set")
)
interface FilterConfig {
    /**
     * Default is a no-op, so configs needing no checks pass; subtypes may override and throw.
     */
    @Throws(Exception::class)
    fun validate() {
    }
}
