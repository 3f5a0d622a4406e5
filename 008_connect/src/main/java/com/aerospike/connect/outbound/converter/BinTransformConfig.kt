/*
 * Holds bin renaming rules: an explicit name map is checked first, and a chain of string
 * transforms runs in order only for names the map lacks.
 */
package com.aerospike.connect.outbound.converter

import com.aerospike.connect.outbound.router.transforms.StringTransform

data class BinTransformConfig(
    val map: Map<String, String> = emptyMap(),
    val transforms: List<StringTransform> = emptyList(),
) {
    @Throws(Exception::class)
    fun validate() {
        if (map.isEmpty() && transforms.isEmpty()) {
            throw Exception("bin map and transforms missing")
        }
    }

    companion object {
        fun transform(binName: String, config: BinTransformConfig): String {
            return if (binName in config.map) {
                checkNotNull(config.map[binName]) { "Config for the bin $binName not found" }
            } else {
                // Each transform receives the previous one's output, so a name "a" with transforms
                // upper then suffix "_x" becomes "A_x"; with no transforms the name is returned
                // unchanged.
                config.transforms.fold(binName) { acc, transform ->
                    transform.apply(acc)
                }
            }
        }
    }
}
