/*
 * Serializes one record event at a time to MessagePack, writing the full message to a payload
 * output and the record key alone to a separate key output. A write starts with recordStart, which
 * opens a three-element array of format version, message type and a five-element body whose last
 * element is an array of nBins bins. Each bin call then adds a four-element array of name,
 * particle type, flags and value, and the later value calls fill list or map values. Neither
 * output is flushed until recordEnd, while recordDelete writes and flushes a complete delete
 * message in one call. Every IOException from the packers is rethrown as ContentHandlerException.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.ParticleType

import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer

import kotlin.experimental.or

import mu.KotlinLogging

import org.msgpack.core.MessagePack
import org.msgpack.core.MessagePacker
import org.msgpack.core.buffer.MessageBufferOutput

/**
 * A ContentHandler implementation that packs
 * the AS message to msgpack. A single message (transaction)
 * is packed to a payload and a separate key.
 */
class MessagePackHandler(payloadBuffer: MessageBufferOutput, keyBuffer: MessageBufferOutput) : ContentHandler {

    companion object {
        /**
         * Packed by packMessageHeader as the first element of every message, ahead of the message
         * type.
         */
        private const val MESSAGE_FORMAT_VERSION: Byte = 1
        private const val MESSAGE_TYPE_WRITE: Byte = 1
        const val MESSAGE_TYPE_DELETE: Byte = 2
        /**
         * Bit set in the flags byte of a delete message; with no other bits defined here, that
         * byte is either 0x00 or 0x01.
         */
        const val FLAGS_DURABLE_DELETE: Byte = 0x01

        private val logger = KotlinLogging.logger {}
    }

    /**
     * Receives the full message, while keyPacker receives only the key array, so each record adds
     * one entry to each output.
     */
    private val payloadPacker = MessagePack.newDefaultPacker(payloadBuffer)
    private val keyPacker = MessagePack.newDefaultPacker(keyBuffer)

    /**
     * Closes the payload packer; keyPacker is not touched by this method.
     */
    fun close() = payloadPacker.close()

    override fun recordStart(key: Key, meta: Metadata, nBins: Int) {
        try {
            packMessageHeader(MESSAGE_TYPE_WRITE)

            // Body of the write message and third element of the header array: key, generation,
            // expiry time, last update time, then the bins array. nBins must equal the number of
            // bin calls that follow, since a msgpack array header fixes its element count in
            // advance and nothing here checks it.
            payloadPacker.packArrayHeader(5)
            packKey(payloadPacker, key)
            payloadPacker.packInt(meta.generation)
            payloadPacker.packInt(meta.expiryTime)
            payloadPacker.packInt(meta.lastUpdateTime)
            payloadPacker.packArrayHeader(nBins)

            // The same key array goes to the key output, where it stays unflushed until recordEnd.
            packKey(keyPacker, key)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun recordDelete(key: Key, durableDelete: Boolean) {
        try {
            packMessageHeader(MESSAGE_TYPE_DELETE)

            payloadPacker.packArrayHeader(2)
            packKey(payloadPacker, key)
            // Starts cleared and gains FLAGS_DURABLE_DELETE when requested, for example 0x00 or
            // 0x01 gives 0x01.
            var flags: Byte = 0x00

            if (durableDelete) {
                flags = flags or FLAGS_DURABLE_DELETE
            }
            payloadPacker.packByte(flags)

            packKey(keyPacker, key)

            // A delete has no bins and no recordEnd call, so both outputs are flushed here to
            // complete the message.
            flush()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun integerBin(name: String, value: Long) {
        try {
            logger.debug("Packing integer bin: {}={}", name, value)
            packBinHeader(name, ParticleType.INTEGER)

            payloadPacker.packLong(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun doubleBin(name: String, value: Double) {
        try {
            packBinHeader(name, ParticleType.DOUBLE)

            payloadPacker.packDouble(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun stringBin(name: String, value: String) {
        try {
            packBinHeader(name, ParticleType.STRING)

            payloadPacker.packString(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        try {
            packBinHeader(name, type)

            // The binary length is value.capacity(), which must match the number of bytes
            // addPayload writes for the same buffer.
            payloadPacker.packBinaryHeader(value.capacity())
            addPayload(payloadPacker, value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun geoJsonBin(name: String, value: String) {
        try {
            packBinHeader(name, ParticleType.GEOJSON)

            payloadPacker.packString(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun listBin(name: String, size: Int, order: ListOrder) {
        try {
            // The order byte fills the flags slot of the bin header, giving [name, LIST, order,
            // [...]]; exactly size value calls must follow to fill the array that listValueStart
            // opens.
            packBinHeader(name, ParticleType.LIST, order.asByte().toInt())

            listValueStart(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun mapBin(name: String, size: Int, order: MapOrder) {
        try {
            // The order byte fills the flags slot; the map opened by mapValueStart needs size
            // key/value pairs, so 2 * size value calls must follow.
            packBinHeader(name, ParticleType.MAP, order.asByte().toInt())

            mapValueStart(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun recordEnd() {
        try {
            // totalWrittenBytes is cumulative for the packer's lifetime, so after several records
            // it counts all of them, not just this one.
            logger.debug("Generated msgpack payload of {} bytes", payloadPacker.totalWrittenBytes)
            // Flushing only here means a write message and its key reach both outputs after the
            // last bin has been packed.
            flush()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun listValueStart(size: Int) {
        try {
            payloadPacker.packArrayHeader(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun mapValueStart(size: Int) {
        try {
            // Each of the size entries is made of two following value calls, key first and then
            // value.
            payloadPacker.packMapHeader(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun nilValue() {
        try {
            payloadPacker.packNil()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun booleanValue(value: Boolean) {
        try {
            payloadPacker.packBoolean(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun integerValue(value: Long) {
        try {
            payloadPacker.packLong(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }

    }

    override fun integerValue(value: BigInteger) {
        try {
            // msgpack-core rejects values that fit neither signed nor unsigned 64 bits with an
            // IllegalArgumentException, which is not caught here.
            payloadPacker.packBigInteger(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }

    }

    override fun floatValue(value: Double) {
        try {
            payloadPacker.packDouble(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun binaryValue(value: ByteBuffer) {
        try {
            // The same capacity() value is used for the header and for addPayload, so the declared
            // length matches the bytes written.
            val size = value.capacity()

            logger.debug("Packing binary value of size {}", size)

            payloadPacker.packBinaryHeader(size)
            addPayload(payloadPacker, value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }

    }

    override fun extensionValue(type: Byte, value: ByteBuffer) {
        try {
            val size = value.capacity()
            // type is the caller's msgpack extension type byte; the header length and the payload
            // both use capacity().
            payloadPacker.packExtensionTypeHeader(type, size)
            addPayload(payloadPacker, value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }

    }

    override fun stringValue(value: String) {
        try {
            logger.debug("Packing string value: \"{}\"", value)
            payloadPacker.packString(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun geoJsonValue(value: String) {
        try {
            // Inside lists and maps, GeoJSON is packed as an extension of type
            // ParticleType.GEOJSON that holds the UTF-8 bytes, unlike geoJsonBin, which packs a
            // plain string and carries the type in the bin header. The length comes from the
            // encoded bytes, not from the character count, so non-ASCII text is sized correctly.
            val bytes = value.toByteArray()
            payloadPacker.packExtensionTypeHeader(ParticleType.GEOJSON.asByte(), bytes.size)
            payloadPacker.addPayload(bytes)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }

    }

    private fun packMessageHeader(messageType: Byte) {
        // Declares three elements, but only version and type are packed here, so every caller must
        // pack the body array next or the outer array is left short.
        payloadPacker.packArrayHeader(3)
        payloadPacker.packByte(MESSAGE_FORMAT_VERSION)
        payloadPacker.packByte(messageType)
    }

    private fun packKey(packer: MessagePacker, key: Key) {
        val namespace = key.namespace
        val set = key.set
        val digest = key.digest
        val userKey = key.userKey

        // The key always has four elements, [namespace, set, digest, userKey]. The last slot is
        // nil when there is no user key or when its type is not one of the four handled, so the
        // layout stays fixed.
        packer.packArrayHeader(4)
        packer.packString(namespace)
        packer.packString(set)
        packer.packBinaryHeader(digest.size)
        packer.addPayload(digest)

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

    /**
     * flags defaults to 0, and only list and map bins pass their order byte. The caller packs the
     * value right after this, as the fourth element.
     */
    private fun packBinHeader(name: String, type: ParticleType, flags: Int = 0) {
        payloadPacker.packArrayHeader(4)
        payloadPacker.packString(name)
        payloadPacker.packByte(type.asByte())
        payloadPacker.packInt(flags)
    }

    private fun addPayload(packer: MessagePacker, value: ByteBuffer) {
        // MessagePacker takes a byte[], so a non-array backed ByteBuffer
        // is copied into a temporary byte[] first

        if (value.hasArray()) {
            // Writes capacity() bytes of the backing array, starting at arrayOffset().
            packer.addPayload(value.array(), value.arrayOffset(), value.capacity())
        } else {
            val bytes = ByteArray(value.capacity())
            value.get(bytes)
            packer.addPayload(bytes)
        }
    }

    private fun flush() {
        // Payload first, then key; this runs once per completed write or delete message.
        payloadPacker.flush()
        keyPacker.flush()
    }
}
