/*
 * Serializes records into MessagePack as a streaming ContentHandler. A write starts with
 * recordStart, which packs the version and type envelope, the key array, generation, expiry,
 * last-update time and an array header sized to the bin count. One bin call per bin follows, with
 * list and map bins followed by their nested value calls, and recordEnd flushes. A delete is
 * finished in one recordDelete call, which packs the envelope, key, flags byte and metadata and
 * flushes at once. Each record's body goes to the payload output, and a copy of the key array
 * alone goes to the key output. MessagePack arrays and maps state their element counts up front,
 * so callers must emit exactly as many items as each header announces.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.aerospike.AerospikeOperation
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
 * Output Aerospike data in a MessagePack format.
 *
 * Format Spec:
 * <pre>
 * Spec Version 1
 *
 *     MsgPack Array of the following 3 fields
 *     format version byte (0x01)
 *     message type byte (0x01 == write format, 0x02 == delete format)
 *     Array
 *         key: <Array>
 *             namespace (string)
 *             set (string/nil)
 *             digest (bin)
 *             user key (int/string/double/bin/nil)
 *         generation (uint/nil)
 *         expiration time, absolute (uint/nil)
 *         last update time, msec (uint64/nil)
 *         bins: <Array>
 *             name,ptype,flags,data (string,uint,int,value)
 *
 *     MsgPack Array of the following 3 fields
 *     format version byte (0x01)
 *     message type byte (0x02)
 *     Array
 *         key: <Array> (as above)
 *         flags byte
 *         generation, expiration time, last update time (as above)
 *
 * The key array is also written to the separate key buffer.
 * </pre>
 */
class MessagePackHandler(
    payloadBuffer: MessageBufferOutput,
    keyBuffer: MessageBufferOutput,
) : ContentHandler {
    /**
     * Receives the envelope, the metadata and all bin data; every bin and value callback writes
     * here.
     */
    private val payloadPacker = MessagePack.newDefaultPacker(payloadBuffer)
    /**
     * Receives only the four-element key array, written once per record after the payload's key,
     * so each record adds exactly one key entry.
     */
    private val keyPacker = MessagePack.newDefaultPacker(keyBuffer)

    fun close() {
        // Closing the packer flushes its buffered bytes and closes the payload output.
        payloadPacker.close()
        // TODO: keyPacker is opened but not closed here.
    }

    override fun recordStart(metadata: Metadata) {
        try {
            // The envelope's third element is the five-element array that follows: key,
            // generation, expiry, last-update time and the bins array.
            packMessageHeader(MESSAGE_TYPE_WRITE)
            payloadPacker.packArrayHeader(5) // Header for Key + Metadata
            packKey(payloadPacker, metadata.key)

            // packMetadata
            if (metadata.generation != null) {
                // Each missing metadata field is packed as nil rather than left out, so readers
                // can find every field by its position.
                payloadPacker.packInt(metadata.generation)
            } else {
                payloadPacker.packNil()
            }
            if (metadata.expiryTime != null) {
                payloadPacker.packInt(metadata.expiryTime)
            } else {
                payloadPacker.packNil()
            }
            if (metadata.lastUpdateTimeMs != null) {
                payloadPacker.packLong(metadata.lastUpdateTimeMs)
            } else {
                payloadPacker.packNil()
            }

            // Opens the bins array without filling it, so exactly nBins bin calls must follow
            // before recordEnd; nothing is flushed until recordEnd.
            payloadPacker.packArrayHeader(metadata.nBins)

            // Pack the Key into the key buffer
            packKey(keyPacker, metadata.key)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun recordDelete(metadata: Metadata) {
        try {
            // Unlike a write, the second body element is a flags byte and there are no bins, so
            // the five elements are key, flags, generation, expiry and last-update time.
            packMessageHeader(MESSAGE_TYPE_DELETE)
            payloadPacker.packArrayHeader(5) // Header for Key + Metadata
            packKey(payloadPacker, metadata.key)

            // Pack flags
            var flags: Byte = 0
            if (metadata.operation == AerospikeOperation.DURABLE_DELETE) {
                // Example: a durable delete gives 0 or 0x01 = 0x01, and any other operation leaves
                // the byte at 0.
                flags = flags or FLAGS_DURABLE_DELETE
            }
            payloadPacker.packByte(flags)

            // Pack metadata
            if (metadata.generation != null) {
                payloadPacker.packInt(metadata.generation)
            } else {
                payloadPacker.packNil()
            }

            if (metadata.expiryTime != null) {
                payloadPacker.packInt(metadata.expiryTime)
            } else {
                payloadPacker.packNil()
            }

            if (metadata.lastUpdateTimeMs != null) {
                payloadPacker.packLong(metadata.lastUpdateTimeMs)
            } else {
                payloadPacker.packNil()
            }

            // Pack the Key into the key buffer
            packKey(keyPacker, metadata.key)

            // A delete has no recordEnd call, so it flushes here and both outputs receive the
            // record at once.
            flush()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun booleanBin(
        name: String,
        value: Boolean,
    ) {
        try {
            // Each bin is a four-element array of name, particle type byte, flags and value, and
            // scalar bins pass flags 0.
            packBinHeader(name, ParticleType.BOOLEAN)
            payloadPacker.packBoolean(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun integerBin(
        name: String,
        value: Long,
    ) {
        try {
            logger.debug("Packing integer bin: {}={}", name, value)
            packBinHeader(name, ParticleType.INTEGER)
            payloadPacker.packLong(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun doubleBin(
        name: String,
        value: Double,
    ) {
        try {
            packBinHeader(name, ParticleType.DOUBLE)
            payloadPacker.packDouble(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun stringBin(
        name: String,
        value: String,
    ) {
        try {
            packBinHeader(name, ParticleType.STRING)
            payloadPacker.packString(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun blobBin(
        name: String,
        type: ParticleType,
        value: ByteBuffer,
    ) {
        try {
            packBinHeader(name, type)
            // The binary length is the buffer's remaining byte count, which addPayload then
            // consumes, so header and payload agree; the caller's type is written as the particle
            // type.
            payloadPacker.packBinaryHeader(value.remaining())
            addPayload(payloadPacker, value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun geoJsonBin(
        name: String,
        value: String,
    ) {
        try {
            packBinHeader(name, ParticleType.GEOJSON)
            // Packed as a plain string under the GEOJSON particle type, unlike geoJsonValue, which
            // uses an extension type.
            payloadPacker.packString(value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun listBin(
        name: String,
        size: Int,
        order: ListOrder,
    ) {
        try {
            // The list order byte goes in the flags slot, and the value is only an array header,
            // so the caller must then emit size element values.
            packBinHeader(name, ParticleType.LIST, order.asByte().toInt())
            listValueStart(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun mapBin(
        name: String,
        size: Int,
        order: MapOrder,
    ) {
        try {
            // Works like listBin, but size counts key-value pairs, so 2 × size value calls must
            // follow.
            packBinHeader(name, ParticleType.MAP, order.asByte().toInt())
            mapValueStart(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun recordEnd() {
        try {
            logger.debug("Generated msgpack payload of {} bytes", payloadPacker.totalWrittenBytes)
            // Flushing both packers here releases the record's payload and its key together.
            flush()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun listValueStart(size: Int) {
        try {
            // Serves nested lists inside a bin value: the next size value calls become its
            // elements.
            payloadPacker.packArrayHeader(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun mapValueStart(size: Int) {
        try {
            // The next 2 × size value calls are read as alternating keys and values.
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
            // Covers integers that do not fit in a Long; MessagePack has no integer format wider
            // than 64 bits.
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
            // Example: a buffer at position 4 with limit 10 gives a 6-byte binary header, and the
            // copy leaves the position at 10.
            payloadPacker.packBinaryHeader(size)
            addPayload(payloadPacker, value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun extensionValue(
        type: Byte,
        value: ByteBuffer,
    ) {
        try {
            val size = value.remaining()
            // The extension header carries the caller's type byte and the remaining byte count,
            // and the same bytes follow.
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
            // Kotlin encodes as UTF-8 here, and the header uses the byte count rather than the
            // character count, so multi-byte characters are sized correctly.
            val bytes = value.toByteArray()
            payloadPacker.packExtensionTypeHeader(ParticleType.GEOJSON.asByte(), bytes.size)
            payloadPacker.addPayload(bytes)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(IOException::class)
    private fun packMessageHeader(messageType: Byte) {
        // Starts the three-element envelope; the caller writes the third element, the body array.
        payloadPacker.packArrayHeader(3)
        payloadPacker.packByte(MESSAGE_FORMAT_VERSION) // Version Number
        payloadPacker.packByte(messageType)
    }

    @Throws(IOException::class)
    private fun packKey(
        packer: MessagePacker,
        key: Key,
    ) {
        val namespace = key.namespace
        val set = key.set
        val digest = key.digest
        val userKey = key.userKey

        // The key array always has four elements, so a missing set or user key is written as nil
        // to keep positions fixed.
        packer.packArrayHeader(4) // namespace, set, digest, nil/key
        packer.packString(namespace)
        if (set == null) {
            packer.packNil()
        } else {
            packer.packString(set)
        }
        packer.packBinaryHeader(digest.size)
        // The digest is written as raw binary after its own length header.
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
                    // Any other user key type is logged and written as nil, so the record is still
                    // emitted without its user key.
                    logger.warn("Unsupported user key type: {}", userKey.type)
                    packer.packNil()
                }
            }
        } else {
            packer.packNil()
        }
    }

    @Throws(IOException::class)
    private fun packBinHeader(
        name: String,
        type: ParticleType,
        flags: Int = 0,
    ) {
        payloadPacker.packArrayHeader(4)
        payloadPacker.packString(name)
        payloadPacker.packByte(type.asByte())
        payloadPacker.packInt(flags)
    }

    @Throws(IOException::class)
    private fun addPayload(
        packer: MessagePacker,
        value: ByteBuffer,
    ) {
        val bytes = ByteArray(value.remaining())
        // A relative bulk get copies the remaining bytes and advances the buffer's position to its
        // limit, so the caller's buffer is consumed.
        value[bytes]
        packer.addPayload(bytes)
    }

    @Throws(IOException::class)
    private fun flush() {
        // The payload output is flushed before the key output.
        payloadPacker.flush()
        keyPacker.flush()
    }

    companion object {
        /**
         * Written as the first envelope element of every message.
         */
        private const val MESSAGE_FORMAT_VERSION: Byte = 1
        /**
         * The message type is the second envelope element: 1 for writes and 2 for deletes.
         */
        private const val MESSAGE_TYPE_WRITE: Byte = 1
        const val MESSAGE_TYPE_DELETE: Byte = 2

        // Flags for the delete operations
        const val FLAGS_DURABLE_DELETE: Byte = 0x01

        private val logger = KotlinLogging.logger {}
    }
}
