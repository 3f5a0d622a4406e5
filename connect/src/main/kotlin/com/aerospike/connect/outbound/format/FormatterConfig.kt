package com.aerospike.connect.outbound.format

/**
 * The `params` of a custom format, handed to the custom formatter.
 */
data class FormatterConfig(val params: Map<String, Any?>)
