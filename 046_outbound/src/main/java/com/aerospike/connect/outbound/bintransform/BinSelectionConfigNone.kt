/*
 * Stateless selection mode that Jackson maps from type "none".
 */
package com.aerospike.connect.outbound.bintransform

data object BinSelectionConfigNone : BinSelectionConfig
