/*
 * Builds MessagePack key and value bytes for one record by passing every content callback on to a
 * MessagePackHandler, then wraps the bytes in a MessagePackRecord. By default the handler writes
 * into the same valueBuffer and keyBuffer that get() reads, so the buffers are the shared state
 * between the two. The parser itself keeps only the metadata from recordStart or recordDelete.
 * That makes one of those two calls a precondition for get(). Bin and value callbacks carry no
 * metadata.
 */
package com.aerospike.connect.outbound.parser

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
 * A handler passed in by hand must write into these same buffers, or get() returns whatever they
 * hold apart from its output.
 */
class MessagePackStreamingRecordParser(
    private val valueBuffer: ArrayBufferOutput = ArrayBufferOutput(),
    private val keyBuffer: ArrayBufferOutput = ArrayBufferOutput(),
    private val messagePackHandler: MessagePackHandler = MessagePackHandler(valueBuffer, keyBuffer)
) : StreamingRecordParser, ContentHandler {
    /**
     * It is set only by recordStart and recordDelete. Calling get() before either one throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var metadata: Metadata

    /**
     * Key and value are read from the buffers at call time, so get() should follow recordEnd to
     * see the whole record; the metadata paired with them is the one from the latest start or
     * delete.
     */
    override fun get(): BytesOutboundRecord {
        val key = keyBuffer.toByteArray()
        val value = valueBuffer.toByteArray()
        return MessagePackRecord(
            metadata,
            key,
            value,
        )
    }

    /**
     * The metadata is stored before forwarding, so get() has it even if the handler fails partway
     * through the record.
     */
    override fun recordStart(metadata: Metadata) {
        this.metadata = metadata
        messagePackHandler.recordStart(metadata)
    }

    /**
     * Deletes set the metadata too, so a delete record still carries the metadata of the key it
     * removes.
     */
    override fun recordDelete(metadata: Metadata) {
        this.metadata = metadata
        messagePackHandler.recordDelete(metadata)
    }

    override fun binaryValue(value: ByteBuffer) {
        messagePackHandler.binaryValue(value)
    }

    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        messagePackHandler.blobBin(name, type, value)
    }

    override fun booleanBin(name: String, value: Boolean) {
        messagePackHandler.booleanBin(name, value)
    }

    override fun booleanValue(value: Boolean) {
        messagePackHandler.booleanValue(value)
    }

    override fun doubleBin(name: String, value: Double) {
        messagePackHandler.doubleBin(name, value)
    }

    override fun extensionValue(type: Byte, value: ByteBuffer) {
        messagePackHandler.extensionValue(type, value)
    }

    override fun floatValue(value: Double) {
        messagePackHandler.floatValue(value)
    }

    override fun geoJsonBin(name: String, value: String) {
        messagePackHandler.geoJsonBin(name, value)
    }

    override fun geoJsonValue(value: String) {
        messagePackHandler.geoJsonValue(value)
    }

    override fun integerBin(name: String, value: Long) {
        messagePackHandler.integerBin(name, value)
    }

    /**
     * Overload for integers outside the Long range; the Long overload below handles the rest.
     */
    override fun integerValue(value: BigInteger) {
        messagePackHandler.integerValue(value)
    }

    override fun integerValue(value: Long) {
        messagePackHandler.integerValue(value)
    }

    override fun listBin(name: String, size: Int, order: ListOrder) {
        messagePackHandler.listBin(name, size, order)
    }

    override fun listValueStart(size: Int) {
        messagePackHandler.listValueStart(size)
    }

    override fun mapBin(name: String, size: Int, order: MapOrder) {
        messagePackHandler.mapBin(name, size, order)
    }

    override fun mapValueStart(size: Int) {
        messagePackHandler.mapValueStart(size)
    }

    override fun nilValue() {
        messagePackHandler.nilValue()
    }

    /**
     * Ending a record leaves the stored metadata unchanged; the next start or delete overwrites
     * it.
     */
    override fun recordEnd() {
        messagePackHandler.recordEnd()
    }

    override fun stringBin(name: String, value: String) {
        messagePackHandler.stringBin(name, value)
    }

    override fun stringValue(value: String) {
        messagePackHandler.stringValue(value)
    }
}
