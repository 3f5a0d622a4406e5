package com.aerospike.connect.outbound.filter

/**
 * Configuration for the set name filter.
 */
data class SetNameFilterConfig(
    val include: Set<String>
): FilterConfig {
    @Throws(Exception::class)
    override fun validate() {
        // An empty include set passes validation, yet the filter then drops every record.
        super.validate()
    }
}
