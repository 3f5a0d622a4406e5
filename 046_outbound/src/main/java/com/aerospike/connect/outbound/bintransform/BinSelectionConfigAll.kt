/*
 * Stateless selection mode that Jackson maps from type "all".
 */
package com.aerospike.connect.outbound.bintransform

data object BinSelectionConfigAll : BinSelectionConfig
