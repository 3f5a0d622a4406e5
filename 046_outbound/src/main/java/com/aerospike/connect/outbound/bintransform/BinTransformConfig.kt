package com.aerospike.connect.outbound.bintransform

import com.aerospike.connect.outbound.router.transforms.StringTransform
import com.fasterxml.jackson.annotation.JsonAlias

data class BinTransformConfig(
    // 'optional' Specify bin mapping as a map of {inputBinName: outputBinName}
    @JsonAlias("rename")
    val map: Map<String, String> = mapOf(),

    // 'transforms' contains a list of transforms applied to bin names without a mapping
    val transforms: List<StringTransform> = listOf(),

    // 'default' bin selection
    val include: BinSelectionConfig = BinSelectionConfigAll,
    val exclude: BinSelectionConfig = BinSelectionConfigNone,
) {
    // for include and exclude
    fun validate() {
        include.validate()
        exclude.validate()
    }

    companion object {
        fun transform(binName: String, config: BinTransformConfig): String {
            // An explicit mapping wins and skips all transforms. The error branch runs only when a
            // present key holds a null value.
            return if (config.map.containsKey(binName)) {
                config.map[binName] ?: error("Config for the bin $binName not found")
            } else {
                // Transforms chain in list order, each taking the previous output. With an empty
                // list the name is returned as is.
                config.transforms.fold(binName) { acc: String, transform: StringTransform ->
                    transform.apply(acc)
                }
            }
        }
    }
}
