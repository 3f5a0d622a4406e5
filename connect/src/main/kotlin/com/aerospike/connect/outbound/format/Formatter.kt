package com.aerospike.connect.outbound.format

/**
 * A custom formatter of single records.
 */
interface Formatter<T : OutboundMetadata> {
    fun format(formatterInput: FormatterInput<T>): OutboundRecord<T>
}
