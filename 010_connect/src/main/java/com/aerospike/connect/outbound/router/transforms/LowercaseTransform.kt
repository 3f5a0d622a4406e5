/*
 * Lowercases route text under the default locale. It holds no state, so every instance equals
 * every other and hashes by class.
 */
package com.aerospike.connect.outbound.router.transforms

import java.util.Locale

class LowercaseTransform : StringTransform {
    override fun apply(input: String) = input.lowercase(Locale.getDefault())

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        return other is LowercaseTransform
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }
}
