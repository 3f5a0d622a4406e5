package com.aerospike.connect.outbound.router.fallback

import com.aerospike.connect.outbound.router.SkipRecordException
import lombok.Generated

class SkipRecordFallback<R> : FallbackPolicy<R> {
    @Override
    override fun fallbackRoute(): R {
        throw SkipRecordException()
    }

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SkipRecordFallback<*>) return false
        return true
    }

    @Generated
    override fun hashCode(): Int {
        return javaClass.hashCode()
    }
}
