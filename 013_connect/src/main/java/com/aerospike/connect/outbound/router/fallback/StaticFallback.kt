package com.aerospike.connect.outbound.router.fallback

import javax.inject.Singleton
import lombok.Generated

@Singleton
class StaticFallback<R>(private val route: R) : FallbackPolicy<R> {
    @Override
    override fun fallbackRoute(): R {
        return route
    }

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StaticFallback<*>) return false
        if (route != other.route) return false
        return true
    }

    @Generated
    override fun hashCode(): Int {
        return route?.hashCode() ?: 0
    }
}
