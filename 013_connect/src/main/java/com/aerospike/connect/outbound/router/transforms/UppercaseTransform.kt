package com.aerospike.connect.outbound.router.transforms

import lombok.Generated

class UppercaseTransform : StringTransform {
    override fun apply(input: String): String = input.toUpperCase()

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UppercaseTransform) return false
        return true
    }

    @Generated
    override fun hashCode(): Int = javaClass.hashCode()
}
