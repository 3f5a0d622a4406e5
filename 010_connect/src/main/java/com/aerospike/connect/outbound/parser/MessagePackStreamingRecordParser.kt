/*
 * Builds MessagePack-encoded outbound records by passing each ContentHandler callback unchanged to
 * a MessagePackHandler that writes into a value buffer and a key buffer. The parser and the
 * handler share those two buffers. The callbacks fill them through the handler, and get() reads
 * them afterwards, pairing the key bytes with the value bytes in one MessagePackRecord.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.ParticleType
import com.aerospike.connect.handler.ContentHandler
import com.aerospike.connect.handler.MessagePackHandler
import java.math.BigInteger
import java.nio.ByteBuffer
import org.msgpack.core.buffer.ArrayBufferOutput

/**
 * Both buffers default to new instances for each parser, so passing the same buffers to two
 * parsers would make their handlers write into shared storage.
 */
class MessagePackStreamingRecordParser(
    private val valueBuffer: ArrayBufferOutput = ArrayBufferOutput(),
    private val keyBuffer: ArrayBufferOutput = ArrayBufferOutput()
): StreamingRecordParser, ContentHandler {
    /**
     * The handler takes the value buffer first and the key buffer second, which is the reverse of
     * the argument order of MessagePackRecord in get().
     */
    private val handler = MessagePackHandler(valueBuffer, keyBuffer)
    /**
     * Reads whatever the handler has written so far, so the result reflects only the callbacks
     * made before this call; the key bytes are passed first, then the value bytes.
     */
    override fun get(): BytesOutboundRecord = MessagePackRecord(
        keyBuffer.toByteArray(),
        valueBuffer.toByteArray()
    )

    override fun binaryValue(value: ByteBuffer) {
        handler.binaryValue(value)
    }

    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        handler.blobBin(name, type, value)
    }

    override fun booleanValue(value: Boolean) {
        handler.booleanValue(value)
    }

    override fun doubleBin(name: String, value: Double) {
        handler.doubleBin(name, value)
    }

    override fun extensionValue(type: Byte, value: ByteBuffer) {
        handler.extensionValue(type, value)
    }

    override fun floatValue(value: Double) {
        handler.floatValue(value)
    }

    override fun geoJsonBin(name: String, value: String) {
        handler.geoJsonBin(name, value)
    }

    override fun geoJsonValue(value: String) {
        handler.geoJsonValue(value)
    }

    override fun integerBin(name: String, value: Long) {
        handler.integerBin(name, value)
    }

    /**
     * Both integerValue overloads go to the handler: this one takes BigInteger values and the next
     * one takes Long.
     */
    override fun integerValue(value: BigInteger) {
        handler.integerValue(value)
    }

    override fun integerValue(value: Long) {
        handler.integerValue(value)
    }

    override fun listBin(name: String, size: Int, order: ListOrder) {
        handler.listBin(name, size, order)
    }

    override fun listValueStart(size: Int) {
        handler.listValueStart(size)
    }

    override fun mapBin(name: String, size: Int, order: MapOrder) {
        handler.mapBin(name, size, order)
    }

    override fun mapValueStart(size: Int) {
        handler.mapValueStart(size)
    }

    override fun nilValue() {
        handler.nilValue()
    }

    override fun recordDelete(key: Key, durableDelete: Boolean) {
        handler.recordDelete(key, durableDelete)
    }

    override fun recordEnd() {
        handler.recordEnd()
    }

    override fun recordStart(key: Key, meta: Metadata, nBins: Int) {
        handler.recordStart(key, meta, nBins)
    }

    override fun stringBin(name: String, value: String) {
        handler.stringBin(name, value)
    }

    override fun stringValue(value: String) {
        handler.stringValue(value)
    }

}
