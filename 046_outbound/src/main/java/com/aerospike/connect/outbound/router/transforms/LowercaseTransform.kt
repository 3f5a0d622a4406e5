/*
 * Lowercases strings as one step of a route transform chain; every instance is interchangeable, so
 * equals and hashCode depend only on the class.
 */
package com.aerospike.connect.outbound.router.transforms

class LowercaseTransform : StringTransform {
    override fun apply(input: String): String {
        return input.lowercase()
    }

    override fun equals(other: Any?): Boolean {
        return when {
            other == null -> false
            this === other -> true
            other !is LowercaseTransform -> false
            else -> true
        }
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }
}
