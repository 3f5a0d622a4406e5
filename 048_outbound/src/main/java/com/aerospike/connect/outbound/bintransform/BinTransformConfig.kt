/*
 * Resolves bin names: an explicit rename map takes precedence over an ordered chain of string
 * transforms, and validate() checks the include and exclude selections.
 */
package com.aerospike.connect.outbound.bintransform

import com.aerospike.connect.outbound.router.transforms.StringTransform
import com.fasterxml.jackson.annotation.JsonAlias

data class BinTransformConfig(
    @JsonAlias("rename") val map: Map<String, String> = emptyMap(),
    val transforms: List<StringTransform> = emptyList(),
    val include: BinSelectionConfig = BinSelectionConfigAll,
    val exclude: BinSelectionConfig = BinSelectionConfigNone,
) {
    companion object {
        fun transform(binName: String, config: BinTransformConfig): String {
            if (config.map.contains(binName)) {
                return config.map[binName]
                    ?: error("Config for the bin $binName not found")
            }
            // A name found in the map never reaches the transforms; otherwise each transform
            // receives the previous output, and an empty list returns the name unchanged.
            return config.transforms.fold(binName) { acc, transform ->
                transform.apply(acc)
            }
        }
    }

    fun validate() {
        include.validate()
        exclude.validate()
    }
}
