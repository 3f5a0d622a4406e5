/*
 * Holds the rules for renaming bin names, an exact-name map plus an ordered chain of string
 * transforms, and resolves one name to its output name.
 */
package com.aerospike.connect.outbound.converter

import com.aerospike.connect.outbound.router.transforms.StringTransform

data class BinTransformConfig(
    val map: Map<String, String> = emptyMap(),
    val transforms: List<StringTransform> = emptyList(),
) {
    /**
     * With both empty, transform would return every name unchanged, so such a config is rejected.
     */
    fun validate() {
        if (map.isEmpty() && transforms.isEmpty()) {
            throw Exception("bin map and transforms missing")
        }
    }

    companion object {
        // A mapped name takes precedence; otherwise the transforms are applied in order.
        fun transform(binName: String, config: BinTransformConfig): String {
            var result = binName
            if (config.map.containsKey(binName)) {
                result =
                    if (config.map[binName] != null) {
                        config.map[binName]!!
                    } else {
                        error("Config for the bin $binName not found")
                    }
            } else {
                // Each transform gets the previous output: with transforms [a, b], name "x"
                // becomes b.apply(a.apply("x")).
                config.transforms.forEach { result = it.apply(result) }
            }
            return result
        }
    }
}
