/*
 * Applies string transforms in list order, feeding each output into the next transform. An empty
 * list returns the input unchanged. Equality and hash follow the list, so order matters.
 */
package com.aerospike.connect.outbound.router.transforms

class RouteTransformer(private val transforms: List<StringTransform>) {
    fun apply(input: String): String {
        var transformed = input
        // For example, [trim, uppercase] turns " a " first into "a" and then into "A".
        for (transform in transforms) {
            transformed = transform.apply(transformed)
        }

        return transformed
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is RouteTransformer) {
            return false
        }

        return transforms == other.transforms
    }

    override fun hashCode(): Int {
        return transforms.hashCode()
    }
}
