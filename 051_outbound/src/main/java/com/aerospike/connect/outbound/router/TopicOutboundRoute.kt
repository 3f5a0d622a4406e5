/*
 * Route naming a type and destination, with a fallback policy that defaults to a new
 * ErrorFallback.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.outbound.router.fallback.ErrorFallback
import com.aerospike.connect.outbound.router.fallback.FallbackPolicy

import java.util.Locale

data class TopicOutboundRoute(
        val type: TopicOutboundRouteType,
        val destination: String,
        val fallbackPolicy: FallbackPolicy<TopicOutboundRoute> = ErrorFallback()
) {
    /**
     * The type is lowercased with the default locale. The fallback policy is left out of the text,
     * although the data class still uses it in equals and hashCode.
     */
    override fun toString() = "type=${type.toString().lowercase(Locale.getDefault())} destination=${destination}"
}
