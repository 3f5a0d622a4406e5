/*
 * Rebuilds a change notification record with a smaller, renamed set of bins. It takes the bins
 * chosen by the include config, removes any chosen by the exclude config, and passes each
 * remaining key through the companion transform with the same config. Metadata is carried over as
 * is, so only the bin map differs from the input.
 */
package com.aerospike.connect.outbound.converter

import com.aerospike.connect.outbound.ChangeNotificationRecord
import com.aerospike.connect.outbound.bintransform.BinSelectionConfig
import com.aerospike.connect.outbound.bintransform.BinSelectionConfigAll
import com.aerospike.connect.outbound.bintransform.BinSelectionConfigNone
import com.aerospike.connect.outbound.bintransform.BinSelectionConfigSpecified
import com.aerospike.connect.outbound.bintransform.BinTransformConfig
import com.aerospike.connect.outbound.bintransform.BinTransformConfig.Companion.transform
import com.aerospike.connect.outbound.transformer.Transformer

class BinTransformer(
    private val binTransformConfig: BinTransformConfig
) : Transformer {

    override fun transform(
        record: ChangeNotificationRecord
    ): ChangeNotificationRecord {
        // Keys are renamed only after filtering, so include and exclude match the original bin
        // names. If two names transform to the same key, mapKeys keeps the value of the later
        // entry.
        val bins = getBinsToTransform(record, binTransformConfig.include, binTransformConfig.exclude).mapKeys {
            transform(it.key, binTransformConfig)
        }
        return ChangeNotificationRecord(
            record.metadata, bins
        )
    }

    private fun getBinsToTransform(
        record: ChangeNotificationRecord,
        include: BinSelectionConfig,
        exclude: BinSelectionConfig
    ): Map<String, Any?> {
        val includeBins = getBinsToTransform(
            include, record
        )
        val excludeBins = getBinsToTransform(
            exclude, record
        )

        // Exclude wins over include, and only the keys of the exclude result matter. For example,
        // include All with exclude Specified{a} on bins a, b, c yields b and c.
        return includeBins.minus(excludeBins.keys)
    }

    private fun getBinsToTransform(
        config: BinSelectionConfig, record: ChangeNotificationRecord
    ): Map<String, Any?> {
        return when (config) {
            is BinSelectionConfigAll -> {
                record.bins
            }

            is BinSelectionConfigNone -> {
                mapOf()
            }

            is BinSelectionConfigSpecified -> {
                record.bins.filterKeys { config.bins.contains(it) }
            }
        }
    }
}
