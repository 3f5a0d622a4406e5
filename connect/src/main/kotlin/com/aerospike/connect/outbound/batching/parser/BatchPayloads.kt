package com.aerospike.connect.outbound.batching.parser

import com.aerospike.connect.outbound.config.DynamicFieldSourceSystemDefault
import com.aerospike.connect.outbound.config.DynamicFieldSource
import com.aerospike.connect.outbound.format.BatchItem
import com.aerospike.connect.outbound.format.BytesOutboundRecord
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord
import com.aerospike.connect.outbound.parser.InbuiltBytesOutboundRecord
import java.io.ByteArrayOutputStream
import org.apache.avro.io.EncoderFactory
import org.msgpack.core.MessagePack

/**
 * The batch formats of the inbuilt formats: the batch is one record whose payload holds the payloads of
 * its items, in order, as an array of the format, with the `start`, `separator` and `end` bytes around
 * them. Its key, with a `system-default` message key, is the first item's key.
 */
internal fun formatBatch(
    destinationIdSource: DynamicFieldSource,
    records: List<BatchItem<OutboundMetadata>>,
    mediaType: String,
    start: ByteArray,
    separator: ByteArray,
    end: ByteArray,
    batchMetadata: (ByteArray?) -> OutboundMetadata,
): List<OutboundRecord<OutboundMetadata>> {
    val payload = ByteArrayOutputStream()
    payload.writeBytes(start)
    records.forEachIndexed { i, item ->
        if (i > 0) payload.writeBytes(separator)
        payload.writeBytes((item.formattedRecord as BytesOutboundRecord<*>).payload.orElse(ByteArray(0)))
    }
    payload.writeBytes(end)
    val key = if (destinationIdSource is DynamicFieldSourceSystemDefault) {
        (records.first().formattedRecord as? InbuiltBytesOutboundRecord)?.key
    } else {
        null
    }
    return listOf(
        InbuiltBytesOutboundRecord(key, payload.toByteArray(), mediaType, batchMetadata(key))
    )
}

internal fun msgpackArrayHeader(size: Int): ByteArray =
    MessagePack.newDefaultBufferPacker().use { it.packArrayHeader(size); it.toByteArray() }

/** An Avro array block's item count, a zig-zag varint. */
internal fun avroArrayBlockHeader(size: Int): ByteArray {
    val out = ByteArrayOutputStream()
    EncoderFactory.get().binaryEncoder(out, null).apply { writeLong(size.toLong()); flush() }
    return out.toByteArray()
}
