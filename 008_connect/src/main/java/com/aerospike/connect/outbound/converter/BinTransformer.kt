/*
 * Renames every bin of a change notification record through the shared rename rules and returns a
 * new record with the original metadata.
 */
package com.aerospike.connect.outbound.converter

import com.aerospike.connect.outbound.ChangeNotificationRecord
import com.aerospike.connect.outbound.transformer.Transformer

class BinTransformer(
    private val binTransformConfig: BinTransformConfig,
): Transformer {
    override fun transform(record: ChangeNotificationRecord): ChangeNotificationRecord {
        val bins = record.bins.map { (binName, value) ->
            val configuredName = BinTransformConfig.transform(binName, binTransformConfig)
            configuredName to value
        }.toMap(mutableMapOf())
        return ChangeNotificationRecord(
            record.metadata,
            bins,
        )
    }
}
