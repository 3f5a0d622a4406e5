/*
 * Turns a stream of record-change callbacks into MessagePack bytes, with one buffer for the
 * message and one for the record key. A write begins with recordStart, which packs [version, type,
 * body], where body is a five-element array ending in a bin array of nBins entries. Each bin call
 * that follows adds a [name, particle type, flags, value] entry, and list or map bins are filled
 * by the nested value calls. recordEnd flushes both packers, while a delete packs its whole
 * message in recordDelete and flushes there. getFormattedRecord then pairs the key bytes with the
 * payload bytes.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.handler.ContentHandlerException
import com.aerospike.connect.outbound.AerospikeOperation
import com.aerospike.connect.outbound.ParticleType
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord

import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer

import kotlin.experimental.or

import mu.KotlinLogging

import org.msgpack.core.MessagePack
import org.msgpack.core.MessagePacker
import org.msgpack.core.buffer.ArrayBufferOutput

/**
 * Both buffers default to new instances, and passing your own lets the caller share them, since
 * the packers below write straight into them.
 */
class MessagePackOutboundRecordGenerator(
    private val valueBuffer: ArrayBufferOutput = ArrayBufferOutput(),
    private val keyBuffer: ArrayBufferOutput = ArrayBufferOutput()
) : StreamingOutboundRecordGenerator {
    /**
     * The packers buffer internally, so bytes reach valueBuffer and keyBuffer only after flush(),
     * which recordEnd and recordDelete call before the buffers are read.
     */
    private val payloadPacker = MessagePack.newDefaultPacker(valueBuffer)
    private val keyPacker = MessagePack.newDefaultPacker(keyBuffer)

    /**
     * Closes the payload packer only; keyPacker is not touched here.
     */
    fun close() {
        payloadPacker.close()
    }

    /**
     * Packs the header and the first four body elements, then opens the bin array; exactly nBins
     * bin calls must follow, or the MessagePack stream will not parse. Nothing is flushed until
     * recordEnd.
     */
    override fun recordStart(xdrRecordMetadata: XdrRecordMetadata) {
        try {
            packMessageHeader(MESSAGE_TYPE_WRITE)
            payloadPacker.packArrayHeader(5)
            packKey(payloadPacker, xdrRecordMetadata.key)
            // Absent metadata is packed as nil instead of being skipped, so the body keeps its
            // five elements; for example, a null generation with expiry 300 packs as [key, nil,
            // 300, ...].
            xdrRecordMetadata.generation?.let { payloadPacker.packInt(it) } ?: payloadPacker.packNil()
            xdrRecordMetadata.expiryTime?.let { payloadPacker.packInt(it) } ?: payloadPacker.packNil()
            xdrRecordMetadata.lastUpdateTimeMs?.let { payloadPacker.packLong(it) } ?: payloadPacker.packNil()
            payloadPacker.packArrayHeader(xdrRecordMetadata.nBins)
            packKey(keyPacker, xdrRecordMetadata.key)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * The delete body is [key, flags, generation, expiry, lastUpdateTimeMs], with no bin array,
     * and it is flushed right away because no bin calls complete it.
     */
    override fun recordDelete(xdrRecordMetadata: XdrRecordMetadata) {
        try {
            packMessageHeader(MESSAGE_TYPE_DELETE)
            payloadPacker.packArrayHeader(5)
            packKey(payloadPacker, xdrRecordMetadata.key)
            // Flags start at 0 and gain bit FLAGS_DURABLE_DELETE (1) only for a durable delete, so
            // a plain delete packs 0 and a durable one packs 1.
            var flags: Byte = 0
            if (xdrRecordMetadata.operation === AerospikeOperation.DURABLE_DELETE) {
                flags = (flags or FLAGS_DURABLE_DELETE)
            }
            payloadPacker.packByte(flags)
            xdrRecordMetadata.generation?.let { payloadPacker.packInt(it) } ?: payloadPacker.packNil()
            xdrRecordMetadata.expiryTime?.let { payloadPacker.packInt(it) } ?: payloadPacker.packNil()
            xdrRecordMetadata.lastUpdateTimeMs?.let { payloadPacker.packLong(it) } ?: payloadPacker.packNil()
            packKey(keyPacker, xdrRecordMetadata.key)
            flush()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun booleanBin(name: String, value: Boolean) {
        try {
            packBinHeader(name, ParticleType.BOOLEAN)
            payloadPacker.packBoolean(value)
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

    /**
     * The particle type comes from the caller, so this one path serves any byte-valued bin type.
     * The binary length is taken from remaining() before addPayload reads the buffer to its limit.
     */
    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        try {
            packBinHeader(name, type)
            payloadPacker.packBinaryHeader(value.remaining())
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

    /**
     * The list order byte goes into the flags slot of the bin header, followed by an array header
     * of size; exactly size value calls must follow.
     */
    override fun listBin(name: String, size: Int, order: ListOrder) {
        try {
            packBinHeader(name, ParticleType.LIST, order.asByte().toInt())
            listValueStart(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * The map order byte goes into the flags slot, and the map header counts pairs, so size 3
     * needs six value calls in key, value order.
     */
    override fun mapBin(name: String, size: Int, order: MapOrder) {
        try {
            packBinHeader(name, ParticleType.MAP, order.asByte().toInt())
            mapValueStart(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * The flush here is what makes the bytes of a write record visible to getFormattedRecord and
     * getFormattedKey.
     */
    override fun recordEnd() {
        try {
            logger.debug(
                "Generated msgpack payload of {} bytes",
                payloadPacker.totalWrittenBytes
            )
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
            val size = value.remaining()
            logger.debug("Packing binary value of size {}", size)
            payloadPacker.packBinaryHeader(size)
            addPayload(payloadPacker, value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Packs an extension header with the given type code and the buffer's remaining byte count,
     * then the raw bytes.
     */
    override fun extensionValue(type: Byte, value: ByteBuffer) {
        try {
            val size = value.remaining()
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

    /**
     * Unlike geoJsonBin, a nested GeoJSON value is packed as an extension whose type is the
     * GEOJSON particle code, which keeps it apart from plain strings inside lists and maps. The
     * length is the UTF-8 byte count: "{}" gives size 2.
     */
    override fun geoJsonValue(value: String) {
        try {
            val bytes = value.toByteArray()
            payloadPacker.packExtensionTypeHeader(ParticleType.GEOJSON.value.toByte(), bytes.size)
            payloadPacker.addPayload(bytes)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * A three-element array of version, message type and the body that the caller packs next.
     */
    private fun packMessageHeader(messageType: Byte) {
        payloadPacker.packArrayHeader(3)
        payloadPacker.packByte(MESSAGE_FORMAT_VERSION)
        payloadPacker.packByte(messageType)
    }

    /**
     * Packs the key as [namespace, set or nil, digest bytes, user key or nil] with either packer,
     * so the payload and the standalone key share one layout.
     */
    private fun packKey(packer: MessagePacker, key: Key) {
        val namespace = key.namespace
        val set = key.set
        val digest = key.digest
        val userKey = key.userKey
        packer.packArrayHeader(4)
        packer.packString(namespace)
        if (set == null) {
            packer.packNil()
        } else {
            packer.packString(set)
        }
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
     * Scalar bins pass flags 0; list and map bins pass their order byte. The value the caller
     * packs next becomes the fourth element.
     */
    private fun packBinHeader(name: String?, type: ParticleType, flags: Int = 0) {
        payloadPacker.packArrayHeader(4)
        payloadPacker.packString(name)
        payloadPacker.packByte(type.value.toByte())
        payloadPacker.packInt(flags)
    }

    /**
     * Copies the bytes from position to limit into a new array and advances the buffer's position
     * to its limit, so the caller's buffer is consumed.
     */
    private fun addPayload(packer: MessagePacker, value: ByteBuffer) {
        val bytes = ByteArray(value.remaining())
        // Relative bulk get: fills bytes from the buffer's current position.
        value[bytes]
        packer.addPayload(bytes)
    }

    /**
     * Both packers must be flushed, because the key and the payload are read from separate
     * buffers.
     */
    private fun flush() {
        payloadPacker.flush()
        keyPacker.flush()
    }

    /**
     * Wraps the current key bytes and all payload bytes under the MessagePack content type.
     */
    override fun getFormattedRecord(outboundMetadata: OutboundMetadata): OutboundRecord<OutboundMetadata> {
        return InbuiltBytesOutboundRecord(
            getFormattedKey(),
            valueBuffer.toByteArray(),
            "application/x-msgpack",
            outboundMetadata
        )
    }

    /**
     * Returns every byte flushed into keyBuffer so far.
     */
    override fun getFormattedKey(): ByteArray? {
        return keyBuffer.toByteArray()
    }

    companion object {
        private val logger = KotlinLogging.logger {}

        /**
         * Binary message format version, packed first in the message header.
         */
        private const val MESSAGE_FORMAT_VERSION: Byte = 1
        /**
         * Second element of the message header, telling writes from deletes.
         */
        private const val MESSAGE_TYPE_WRITE: Byte = 1
        const val MESSAGE_TYPE_DELETE: Byte = 2

        /**
         * Bit set in the delete flags byte for a durable delete.
         */
        const val FLAGS_DURABLE_DELETE: Byte = 1
    }
}
