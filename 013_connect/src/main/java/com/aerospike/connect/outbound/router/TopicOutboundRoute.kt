package com.aerospike.connect.outbound.router

import com.aerospike.connect.outbound.router.fallback.FallbackPolicy
import java.util.Locale
import lombok.Generated

data class TopicOutboundRoute(
        val type: TopicOutboundRouteType,
        val destination: String,
    val fallbackPolicy: FallbackPolicy<TopicOutboundRoute>? = null) {
    @Override
    @Generated
    override fun toString(): String {
        return "type=" + type.toString().lowercase(Locale.getDefault()) + " destination=" + destination
    }
}
