/*
 * Serialises record events into MessagePack. Each write or delete becomes a three-element array on
 * the payload buffer: format version, message type, then a body array. The record key alone is
 * also packed to a separate key buffer. A write opens with recordStart, which starts a
 * five-element body ending in an nBins-long bin array. Callers must then make exactly nBins bin
 * calls, plus the nested value calls for any list or map, before recordEnd flushes both packers. A
 * delete is complete in one call and flushes at once. IOExceptions are rethrown as
 * ContentHandlerException.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.ParticleType
import mu.KotlinLogging
import org.msgpack.core.MessagePack
import org.msgpack.core.MessagePacker
import org.msgpack.core.buffer.MessageBufferOutput
import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer
import kotlin.experimental.or

/**
 * A content handler which packs records into MessagePack format.
 * The message payload and the record key are written to separate buffers.
 */
class MessagePackHandler : ContentHandler {

    /**
     * Receives message headers, bodies, bins and nested values; everything except the separate key
     * copy.
     */
    private val payloadPacker: MessagePacker
    /**
     * Receives only the four-element key array of each record, one per recordStart or
     * recordDelete.
     */
    private val keyPacker: MessagePacker

    /**
     * Constructor of the handler, which initializes packer objects.
     *
     * @param payloadBuffer a MessageBufferOutput to be used to store the marshalled payload
     * @param keyBuffer a MessageBufferOutput to be used to store the marshalled key
     */
    constructor(payloadBuffer: MessageBufferOutput, keyBuffer: MessageBufferOutput) {
        // Default packers buffer internally, so bytes may not reach the MessageBufferOutput
        // objects until flush() runs.
        payloadPacker = MessagePack.newDefaultPacker(payloadBuffer)
        keyPacker = MessagePack.newDefaultPacker(keyBuffer)
    }

    /**
     * Performs a clean up.
     */
    @Throws(IOException::class)
    fun close() {
        payloadPacker.close()
    }

    @Throws(ContentHandlerException::class)
    override fun recordStart(key: Key, meta: Metadata, nBins: Int) {
        try {
            packMessageHeader(MESSAGE_TYPE_WRITE)

            // The body holds five elements: the key, generation, expiry time, last update time and
            // the bin array opened below.
            payloadPacker.packArrayHeader(5)
            packKey(payloadPacker, key)

            payloadPacker.packInt(meta.generation)
            payloadPacker.packInt(meta.expiryTime)
            payloadPacker.packInt(meta.lastUpdateTime)

            // The bin array stays open after this call, so the caller must follow with nBins bin
            // calls; nothing is flushed until recordEnd.
            payloadPacker.packArrayHeader(nBins)

            // The same key is written a second time, into the key buffer, so it can be read
            // without parsing the payload.
            packKey(keyPacker, key)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun recordDelete(key: Key, durableDelete: Boolean) {
        try {
            packMessageHeader(MESSAGE_TYPE_DELETE)

            // A delete body has two elements: the key and a flags byte.
            payloadPacker.packArrayHeader(2)
            packKey(payloadPacker, key)

            // The flags byte is 1 for a durable delete and 0 otherwise.
            var flags: Byte = 0
            if (durableDelete) {
                flags = flags or FLAGS_DURABLE_DELETE.toInt().toByte()
            }
            payloadPacker.packByte(flags)

            packKey(keyPacker, key)

            // No recordEnd follows a delete, so both packers are flushed here to finish the
            // message.
            flush()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun integerBin(name: String, value: Long) {
        try {
            logger.debug("Packing integer bin: {}={}", name, value)
            packBinHeader(name, ParticleType.INTEGER)
            payloadPacker.packLong(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun doubleBin(name: String, value: Double) {
        try {
            packBinHeader(name, ParticleType.DOUBLE)
            payloadPacker.packDouble(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun stringBin(name: String, value: String) {
        try {
            packBinHeader(name, ParticleType.STRING)
            payloadPacker.packString(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        try {
            packBinHeader(name, type)
            // The binary length is the buffer's remaining bytes, so only the span from position to
            // limit is written.
            payloadPacker.packBinaryHeader(value.remaining())
            addPayload(payloadPacker, value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun geoJsonBin(name: String, value: String) {
        try {
            packBinHeader(name, ParticleType.GEOJSON)
            payloadPacker.packString(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun listBin(name: String, size: Int, order: ListOrder) {
        try {
            // List and map bins carry their order byte in the header's flags slot instead of the
            // default 0.
            packBinHeader(name, ParticleType.LIST, order.asByte().toInt())
            // Opens an array of size elements, so size value calls must follow to complete this
            // bin.
            listValueStart(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun mapBin(name: String, size: Int, order: MapOrder) {
        try {
            packBinHeader(name, ParticleType.MAP, order.asByte().toInt())
            // A MessagePack map header counts pairs, so a size of 3 needs six following value
            // calls: key, value, key, value, key, value.
            mapValueStart(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun recordEnd() {
        try {
            logger.debug("Generated msgpack payload of {} bytes", payloadPacker.totalWrittenBytes)
            flush()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun listValueStart(size: Int) {
        try {
            payloadPacker.packArrayHeader(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun mapValueStart(size: Int) {
        try {
            payloadPacker.packMapHeader(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun nilValue() {
        try {
            payloadPacker.packNil()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun booleanValue(value: Boolean) {
        try {
            payloadPacker.packBoolean(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun integerValue(value: Long) {
        try {

            payloadPacker.packLong(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun integerValue(value: BigInteger) {
        try {
            // msgpack-java throws IllegalArgumentException for values outside the 64-bit signed or
            // unsigned range. That exception is not an IOException, so it is not wrapped.
            payloadPacker.packBigInteger(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun floatValue(value: Double) {
        try {
            payloadPacker.packDouble(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun binaryValue(value: ByteBuffer) {
        try {
            val size = value.remaining()
            logger.debug("Packing binary value of size {}", size)
            payloadPacker.packBinaryHeader(size)
            addPayload(payloadPacker, value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun extensionValue(type: Byte, value: ByteBuffer) {
        try {
            val size = value.remaining()
            // The caller supplies the extension type byte, and the length is the buffer's
            // remaining bytes.
            payloadPacker.packExtensionTypeHeader(type, size)
            addPayload(payloadPacker, value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun stringValue(value: String) {
        try {
            logger.debug("Packing string value: \"{}\"", value)
            payloadPacker.packString(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun geoJsonValue(value: String) {
        try {
            // Kotlin's toByteArray encodes as UTF-8. The length therefore counts bytes, not
            // characters. Unlike geoJsonBin, which writes a plain string, this writes an extension
            // value typed with the GEOJSON particle byte.
            val bytes = value.toByteArray()
            payloadPacker.packExtensionTypeHeader(ParticleType.GEOJSON.asByte(), bytes.size)
            payloadPacker.addPayload(bytes)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(IOException::class)
    private fun packMessageHeader(messageType: Byte) {
        // The third element is the body array, which the calling method packs immediately
        // afterwards.
        payloadPacker.packArrayHeader(3)
        payloadPacker.packByte(MESSAGE_FORMAT_VERSION)
        payloadPacker.packByte(messageType)
    }

    @Throws(IOException::class)
    private fun packKey(packer: MessagePacker, key: Key) {
        val namespace = key.namespace
        val set = key.set
        val digest = key.digest
        val userKey = key.userKey

        // Key layout: namespace, set or nil, digest as binary, user key or nil. Every branch below
        // writes exactly one element per slot.
        packer.packArrayHeader(4)
        packer.packString(namespace)
        if (set == null) {
            packer.packNil()
        } else {
            packer.packString(set)
        }
        packer.packBinaryHeader(digest.size)
        packer.addPayload(digest)
        // Unsupported user key types are logged and written as nil, so the array still holds four
        // elements.
        if (userKey != null) {
            when (userKey.type) {
                ParticleType.INTEGER -> packer.packLong(userKey.asInteger)
                ParticleType.STRING -> packer.packString(userKey.asString)
                ParticleType.DOUBLE -> packer.packDouble(userKey.asDouble)
                ParticleType.BLOB -> {
                    val bytes = userKey.asBlob
                    packer.packBinaryHeader(bytes.size)
                    packer.addPayload(bytes)
                }
                else -> {
                    logger.warn("Unsupported user key type: {}", userKey.type)
                    packer.packNil()
                }
            }
        } else {
            packer.packNil()
        }
    }

    @Throws(IOException::class)
    private fun packBinHeader(name: String, type: ParticleType, flags: Int = 0) {
        payloadPacker.packArrayHeader(4)
        payloadPacker.packString(name)
        payloadPacker.packByte(type.asByte())
        payloadPacker.packInt(flags)
    }

    @Throws(IOException::class)
    private fun addPayload(packer: MessagePacker, value: ByteBuffer) {
        // With a backing array, bytes are written straight from it without a copy, starting at
        // arrayOffset plus position. For example, arrayOffset 4 and position 2 with 10 remaining
        // writes array indices 6 to 15. The buffer position is left unchanged on this path but
        // moves to the limit on the copying path.
        if (value.hasArray()) {
            val bytes = value.array()
            packer.addPayload(bytes, value.arrayOffset() + value.position(), value.remaining())
        } else {
            val bytes = ByteArray(value.remaining())
            value.get(bytes)
            packer.addPayload(bytes)
        }
    }

    @Throws(IOException::class)
    private fun flush() {
        // Both packers are flushed on every completed message, so the payload and key buffers
        // advance together.
        payloadPacker.flush()
        keyPacker.flush()
    }

    companion object {

        /**
         * Written as the first element of every message header.
         */
        private const val MESSAGE_FORMAT_VERSION = 1.toByte()

        private const val MESSAGE_TYPE_WRITE = 1.toByte()
        const val MESSAGE_TYPE_DELETE = 2.toByte()

        /**
         * Bit set in a delete message's flags byte when the delete is durable.
         */
        const val FLAGS_DURABLE_DELETE = 1.toByte()

        private val logger = KotlinLogging.logger {}
    }
}
