/*
 * Builds, only when invoked, the message saying a record is skipped by key because its route type
 * is skip.
 */
package com.aerospike.connect.outbound.converter

import com.aerospike.connect.data.XdrRecordMetadata

internal class XdrExchangeConverterProcessXdrRecordClosure(
    private val metadata: XdrRecordMetadata,
) : () -> Any? {
    override fun invoke(): Any? = "skipping record ${metadata.key}, route type is skip"
}
