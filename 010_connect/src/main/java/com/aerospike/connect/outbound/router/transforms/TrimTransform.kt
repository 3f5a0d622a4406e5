/*
 * Strips leading and trailing whitespace from route text. It holds no state, so all instances are
 * equal and hash by class.
 */
package com.aerospike.connect.outbound.router.transforms

class TrimTransform : StringTransform {
    override fun apply(input: String) = input.trim()

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        return other is TrimTransform
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }
}
