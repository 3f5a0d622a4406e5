/*
 * Strips leading and trailing whitespace, so " a b " becomes "a b"; all instances are equal and
 * share the class's hash code.
 */
package com.aerospike.connect.outbound.router.transforms

class TrimTransform : StringTransform {
    override fun apply(input: String): String {
        return input.trim()
    }

    override fun equals(other: Any?): Boolean {
        return when {
            other == null -> false
            this === other -> true
            other !is TrimTransform -> false
            else -> true
        }
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }
}
