package com.aerospike.connect.outbound.router.transforms

import lombok.Generated

class TrimTransform : StringTransform {
    override fun apply(input: String): String = input.trim()

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrimTransform) return false
        return true
    }

    @Generated
    override fun hashCode(): Int = javaClass.hashCode()
}
