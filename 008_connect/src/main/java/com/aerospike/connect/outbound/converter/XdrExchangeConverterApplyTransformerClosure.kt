/*
 * Builds, only when invoked, a log message naming the custom transformer and the record it is
 * applied to.
 */
package com.aerospike.connect.outbound.converter

import com.aerospike.connect.outbound.ChangeNotificationRecord
import com.aerospike.connect.outbound.transformer.Transformer

internal class XdrExchangeConverterApplyTransformerClosure(
    private val customTransformer: Transformer,
    private val cnr: ChangeNotificationRecord,
) : () -> Any? {
    override fun invoke(): Any? = "applying transform $customTransformer to $cnr"
}
