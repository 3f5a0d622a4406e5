/*
 * Chains string transforms in list order, feeding each one the previous result; equality and hash
 * follow the list, so order matters.
 */
package com.aerospike.connect.outbound.router.transforms

class RouteTransformer(private val transforms: List<StringTransform>) {
    fun apply(input: String): String {
        // An empty list returns the input unchanged; [trim, uppercase] turns " ab " into "AB".
        return transforms.asSequence().fold(input) { current, transform ->
            transform.apply(current)
        }
    }

    override fun equals(other: Any?): Boolean {
        when {
            other == null -> return false
            this === other -> return true
            other !is RouteTransformer -> return false
            transforms != other.transforms -> return false
            else -> return true
        }
    }

    override fun hashCode(): Int {
        return transforms.hashCode()
    }
}
