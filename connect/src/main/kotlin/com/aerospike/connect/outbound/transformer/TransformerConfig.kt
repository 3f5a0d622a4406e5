package com.aerospike.connect.outbound.transformer

/**
 * The `params` of the custom transformer, handed to it.
 */
data class TransformerConfig(val params: Map<String, Any?>)
