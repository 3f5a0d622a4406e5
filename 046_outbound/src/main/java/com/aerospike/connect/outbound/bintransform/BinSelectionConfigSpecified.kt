/*
 * Selects an explicit set of bin names and rejects blank or whitespace-only ones.
 */
package com.aerospike.connect.outbound.bintransform

data class BinSelectionConfigSpecified(val bins: Set<String>) : BinSelectionConfig {
    override fun validate() {
        if (bins.any(String::isBlank)) {
            throw IllegalArgumentException("bin name can not be blank")
        }
    }
}
