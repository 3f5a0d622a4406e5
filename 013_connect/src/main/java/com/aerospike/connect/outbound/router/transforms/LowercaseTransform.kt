package com.aerospike.connect.outbound.router.transforms

import lombok.Generated

class LowercaseTransform : StringTransform {
    override fun apply(input: String): String = input.toLowerCase()

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LowercaseTransform) return false
        return true
    }

    @Generated
    override fun hashCode(): Int = javaClass.hashCode()
}
