/*
 * Lowercases a string as a StringTransform. Instances hold no state, so any two are equal and
 * share their class's hash code.
 */
package com.aerospike.connect.outbound.router.transforms

class LowercaseTransform : StringTransform {
    override fun apply(input: String): String {
        return input.lowercase()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if ((other is LowercaseTransform) == false) return false
        return true
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }
}
