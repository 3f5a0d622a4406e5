package com.aerospike.connect.outbound.router.transforms

import lombok.Generated

class RouteTransformer(
    private val transforms: List<StringTransform>,
) {
    fun apply(input: String): String {
        var transformed = input
        transforms.forEach { transform ->
            transformed = transform.apply(transformed)
        }
        return transformed
    }

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RouteTransformer) return false
        if (transforms != other.transforms) return false
        return true
    }

    @Generated
    override fun hashCode(): Int = transforms.hashCode()
}
