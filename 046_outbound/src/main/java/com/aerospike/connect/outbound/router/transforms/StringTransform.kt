/*
 * Contract for one string-to-string step applied in a transform chain.
 */
package com.aerospike.connect.outbound.router.transforms

interface StringTransform {
    fun apply(input: String): String
}
