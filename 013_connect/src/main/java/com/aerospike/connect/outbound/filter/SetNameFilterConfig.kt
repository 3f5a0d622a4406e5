/*
 * Holds the set names that SetNameFilter keeps; lookups match exactly.
 */
package com.aerospike.connect.outbound.filter

data class SetNameFilterConfig(val include: Set<String>) : FilterConfig
