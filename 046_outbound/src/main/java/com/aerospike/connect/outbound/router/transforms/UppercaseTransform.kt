/*
 * Uppercases strings as one transform step; every instance is interchangeable, so equals and
 * hashCode depend only on the class, not on state.
 */
package com.aerospike.connect.outbound.router.transforms

class UppercaseTransform : StringTransform {
    override fun apply(input: String): String {
        return input.uppercase()
    }

    override fun equals(other: Any?): Boolean {
        return when {
            other == null -> false
            this === other -> true
            other !is UppercaseTransform -> false
            else -> true
        }
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }
}
