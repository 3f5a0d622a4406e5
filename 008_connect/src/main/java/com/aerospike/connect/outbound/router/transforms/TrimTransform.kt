/*
 * Removes leading and trailing whitespace as a StringTransform. Instances hold no state, so any
 * two are equal and hash to their class's hash code.
 */
package com.aerospike.connect.outbound.router.transforms

class TrimTransform : StringTransform {
    override fun apply(input: String): String {
        return input.trim()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if ((other is TrimTransform) == false) return false
        return true
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }


}
