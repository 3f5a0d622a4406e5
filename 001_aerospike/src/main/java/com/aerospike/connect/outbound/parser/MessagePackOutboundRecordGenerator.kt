package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.handler.ContentHandlerException
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.outbound.AerospikeOperation
import com.aerospike.connect.outbound.ParticleType
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord
import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer
import org.msgpack.core.MessagePack
import org.msgpack.core.MessagePacker
import org.msgpack.core.buffer.ArrayBufferOutput

/**
 * A [StreamingOutboundRecordGenerator] which generates an Aerospike-specific MessagePack message format.
 *
 * A message consists of an array with 3 elements:
 *
 *  1. An integer representing the version of the message format.
 *  2. An integer representing the type of this message. For write operations this is always the value
 *     [MESSAGE_TYPE_WRITE]. For delete and durable delete operations this is [MESSAGE_TYPE_DELETE].
 *  3. A payload containing message details for each message type.
 *
 * ## Write Messages
 *
 * For `write` messages, the payload is an array consisting of exactly 5 elements:
 *
 *  1. A representation of the record key. See "Record Key Representation" below.
 *  2. The generation of the record, or nil if unspecified.
 *  3. The expiry time of the record, or nil if unspecified.
 *  4. The timestamp of the record update in milliseconds since January 1st, 1970 or nil if unspecified.
 *  5. An array of bins. Each bin is an array of exactly 4 elements:
 *       1. the name of the bin
 *       2. the particle type of the bin
 *       3. flags of the bin; the list or map order for list and map bins, otherwise zero
 *       4. a MessagePack value representing the bin value. See "Value Representation" below.
 *
 * ## Delete Messages
 *
 * For `delete` messages, the payload is an array consisting of exactly 5 elements:
 *
 *  1. A representation of the record key. See "Record Key Representation" below.
 *  2. Flags for the delete operation represented as an integer bitmap. This is zero for regular deletes, and
 *     [FLAGS_DURABLE_DELETE] for durable deletes.
 *  3. The generation of the record, or nil if unspecified.
 *  4. The expiry time of the record, or nil if unspecified.
 *  5. The timestamp of the record update in milliseconds since January 1st, 1970 or nil if unspecified.
 *
 * ## Value Representation
 *
 *  Values of type string, integer, float, boolean, list and map are represented using the equivalent MessagePack
 *  types.
 *
 *  Bin values of type geojson are represented using the MessagePack type `string`, with the contents being the GeoJson
 *  data as a string. GeoJson values inside lists and maps are represented as a MessagePack extension type whose type
 *  is the geojson particle type.
 *
 *  Values of type bytes are represented by the binary MessagePack type.
 *
 * ### Record Key Representation
 * Keys are always represented as arrays of exactly 4 elements:
 *
 *  1. A string containing the namespace of the record.
 *  2. A string containing the set name of the record, or nil if there is none.
 *  3. Binary data containing the digest of the key.
 *  4. If the user key exists, an instance of either a MessagePack string, integer, float or bytes. Otherwise, nil
 *     is packed into this field.
 *
 * The record key is also packed on its own and returned as the formatted key.
 */
class MessagePackOutboundRecordGenerator(
    private val valueBuffer: ArrayBufferOutput = ArrayBufferOutput(),
    private val keyBuffer: ArrayBufferOutput = ArrayBufferOutput(),
    private val valuePacker: MessagePacker = MessagePack.newDefaultPacker(valueBuffer),
    private val keyPacker: MessagePacker = MessagePack.newDefaultPacker(keyBuffer)
) : StreamingOutboundRecordGenerator {

    fun close() {
        valuePacker.close()
    }

    override fun recordStart(xdrRecordMetadata: XdrRecordMetadata) {
        try {
            // No flush here. The packer buffers internally, so the message reaches valueBuffer
            // only when recordEnd flushes.
            packMessageHeader(MESSAGE_TYPE_WRITE)

            // array of length 5:
            // key
            // generation (nullable)
            // expiry time (nullable)
            // timestamp (nullable)
            // Array of bins

            valuePacker.packArrayHeader(5)
            packKey(valuePacker, xdrRecordMetadata.key)

            val generation = xdrRecordMetadata.generation
            if (generation != null) {
                // Generation and expiry are packed as Int and the update time as Long, and a
                // missing value becomes nil so the payload still has 5 elements.
                valuePacker.packInt(generation)
            } else {
                valuePacker.packNil()
            }

            val ttl = xdrRecordMetadata.expiryTime
            if (ttl != null) {
                valuePacker.packInt(ttl)
            } else {
                valuePacker.packNil()
            }
            val lastUpdateTimeMs = xdrRecordMetadata.lastUpdateTimeMs
            if (lastUpdateTimeMs != null) {
                valuePacker.packLong(lastUpdateTimeMs)
            } else {
                valuePacker.packNil()
            }

            // Start bin array
            valuePacker.packArrayHeader(xdrRecordMetadata.nBins)
            // The key is packed a second time into its own buffer, so getFormattedKey returns just
            // the 4-element key array, apart from the message.
            packKey(keyPacker, xdrRecordMetadata.key)
        } catch (exception: IOException) {
            // IOException from the packer is rethrown as ContentHandlerException, the only checked
            // failure callers of this generator see.
            throw ContentHandlerException(exception)
        }
    }

    override fun recordDelete(xdrRecordMetadata: XdrRecordMetadata) {
        try {
            packMessageHeader(MESSAGE_TYPE_DELETE)
            valuePacker.packArrayHeader(5)
            packKey(valuePacker, xdrRecordMetadata.key)

            var flags: Byte = 0
            if (xdrRecordMetadata.operation == AerospikeOperation.DURABLE_DELETE) {
                // Flags start at zero, so a plain delete sends 0 and a durable delete sends 0 |
                // FLAGS_DURABLE_DELETE = 1.
                flags = (flags.toInt() or FLAGS_DURABLE_DELETE.toInt()).toByte()
            }
            valuePacker.packByte(flags)

            val generation = xdrRecordMetadata.generation
            if (generation != null) {
                valuePacker.packInt(generation)
            } else {
                valuePacker.packNil()
            }

            val ttl = xdrRecordMetadata.expiryTime
            if (ttl != null) {
                valuePacker.packInt(ttl)
            } else {
                valuePacker.packNil()
            }

            val timestamp = xdrRecordMetadata.lastUpdateTimeMs
            if (timestamp != null) {
                valuePacker.packLong(timestamp)
            } else {
                valuePacker.packNil()
            }

            packKey(keyPacker, xdrRecordMetadata.key)

            // A delete carries no bins, so it flushes at its own end rather than waiting for
            // recordEnd, and both buffers then hold the whole message.
            flush()
        } catch (exception: IOException) {
            throw ContentHandlerException(exception)
        }
    }

    override fun booleanBin(name: String, value: Boolean) {
        try {
            packBinHeader(name, ParticleType.BOOLEAN)
            valuePacker.packBoolean(value)
        } catch (exception: IOException) {
            throw ContentHandlerException(exception)
        }
    }

    override fun integerBin(name: String, value: Long) {
        try {
            logger.trace("Packing integer bin: {}={}", name, value)
            packBinHeader(name, ParticleType.INTEGER)
            valuePacker.packLong(value)
        } catch (exception: IOException) {
            throw ContentHandlerException(exception)
        }
    }

    override fun doubleBin(name: String, value: Double) {
        try {
            packBinHeader(name, ParticleType.DOUBLE)
            valuePacker.packDouble(value)
        } catch (exception: IOException) {
            throw ContentHandlerException(exception)
        }
    }

    override fun stringBin(name: String, value: String) {
        try {
            packBinHeader(name, ParticleType.STRING)
            valuePacker.packString(value)
        } catch (exception: IOException) {
            throw ContentHandlerException(exception)
        }
    }

    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        try {
            packBinHeader(name, type)
            // The length comes from remaining() before addPayload reads the buffer, because
            // reading moves the position to the limit and remaining() would then be 0.
            valuePacker.packBinaryHeader(value.remaining())
            addPayload(valuePacker, value)
        } catch (exception: IOException) {
            throw ContentHandlerException(exception)
        }
    }

    override fun geoJsonBin(name: String, value: String) {
        try {
            packBinHeader(name, ParticleType.GEOJSON)
            valuePacker.packString(value)
        } catch (exception: IOException) {
            throw ContentHandlerException(exception)
        }
    }

    override fun listBin(name: String, size: Int, order: ListOrder) {
        try {
            // For list and map bins the order goes in the flags slot. The header must then be
            // followed by exactly size values for a list, or size key/value pairs (2 × size
            // values) for a map.
            packBinHeader(name, ParticleType.LIST, order.asByte().toInt())
            listValueStart(size)
        } catch (exception: IOException) {
            throw ContentHandlerException(exception)
        }
    }

    override fun mapBin(name: String, size: Int, order: MapOrder) {
        try {
            packBinHeader(name, ParticleType.MAP, order.asByte().toInt())
            mapValueStart(size)
        } catch (exception: IOException) {
            throw ContentHandlerException(exception)
        }
    }

    override fun recordEnd() {
        try {
            logger.trace("Generated msgpack payload of {} bytes", valuePacker.totalWrittenBytes)
            flush()
        } catch (exception: IOException) {
            throw ContentHandlerException(exception)
        }
    }

    override fun listValueStart(size: Int) {
        try {
            valuePacker.packArrayHeader(size)
        } catch (exception: IOException) {
            throw ContentHandlerException(exception)
        }
    }

    override fun mapValueStart(size: Int) {
        try {
            valuePacker.packMapHeader(size)
        } catch (exception: IOException) {
            throw ContentHandlerException(exception)
        }
    }

    override fun nilValue() {
        try {
            valuePacker.packNil()
        } catch (exception: IOException) {
            throw ContentHandlerException(exception)
        }
    }

    override fun booleanValue(value: Boolean) {
        try {
            valuePacker.packBoolean(value)
        } catch (exception: IOException) {
            throw ContentHandlerException(exception)
        }
    }

    override fun integerValue(value: Long) {
        try {
            valuePacker.packLong(value)
        } catch (exception: IOException) {
            throw ContentHandlerException(exception)
        }
    }

    override fun integerValue(value: BigInteger) {
        try {
            // msgpack-java accepts only values from the signed 64-bit minimum to the unsigned
            // 64-bit maximum. Beyond that it throws IllegalArgumentException, which this catch
            // does not wrap.
            valuePacker.packBigInteger(value)
        } catch (exception: IOException) {
            throw ContentHandlerException(exception)
        }
    }

    override fun floatValue(value: Double) {
        try {
            valuePacker.packDouble(value)
        } catch (exception: IOException) {
            throw ContentHandlerException(exception)
        }
    }

    override fun binaryValue(value: ByteBuffer) {
        try {
            val size = value.remaining()
            logger.trace("Packing binary value of size {}", size)
            valuePacker.packBinaryHeader(size)
            addPayload(valuePacker, value)
        } catch (exception: IOException) {
            throw ContentHandlerException(exception)
        }
    }

    override fun extensionValue(type: Byte, value: ByteBuffer) {
        try {
            val size = value.remaining()
            valuePacker.packExtensionTypeHeader(type, size)
            addPayload(valuePacker, value)
        } catch (exception: IOException) {
            throw ContentHandlerException(exception)
        }
    }

    override fun stringValue(value: String) {
        try {
            logger.trace("Packing string value: \"{}\"", value)
            valuePacker.packString(value)
        } catch (exception: IOException) {
            throw ContentHandlerException(exception)
        }
    }

    override fun geoJsonValue(value: String) {
        try {
            // The extension length counts UTF-8 bytes, not characters. For example, "é" is 1
            // character but 2 bytes, so bytes.size gives 2.
            val bytes = value.toByteArray(Charsets.UTF_8)
            // Inside lists and maps GeoJSON is marked by an extension whose type is the GEOJSON
            // particle type, because a plain string would be indistinguishable from a string
            // value.
            valuePacker.packExtensionTypeHeader(ParticleType.GEOJSON.value.toByte(), bytes.size)
            valuePacker.addPayload(bytes)
        } catch (exception: IOException) {
            throw ContentHandlerException(exception)
        }
    }

    private fun packMessageHeader(messageType: Byte) {
        valuePacker.packArrayHeader(3)
        // Version and type are single small integers, so every message starts with a 3-element
        // array whose first two entries let a reader choose the payload layout.
        valuePacker.packByte(MESSAGE_FORMAT_VERSION)
        valuePacker.packByte(messageType)
    }

    private fun packKey(
        packer: MessagePacker,
        key: Key
    ) {
        val namespace = key.namespace
        val set = key.set
        val digest = key.digest
        val userKey = key.userKey

        // packer array of len 4
        // string for ns
        // string or nil for set
        // binary for digest
        // binary/string/int/double or nil for user key
        packer.packArrayHeader(4)
        packer.packString(namespace)

        if (set == null) {
            packer.packNil()
        } else {
            packer.packString(set)
        }
        // The digest is written as a binary header of its length followed by the raw bytes, so a
        // decoder reads it back without any separator.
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
     * Every bin is a 4-element array of name, particle type, flags and value. The header writes
     * the first three, and the caller must pack exactly one value after it.
     */
    private fun packBinHeader(name: String, type: ParticleType, flags: Int = 0) {
        valuePacker.packArrayHeader(4)
        valuePacker.packString(name)
        valuePacker.packByte(type.value.toByte())
        valuePacker.packInt(flags)
    }

    /**
     * This copies the bytes from position to limit and leaves the caller's buffer with nothing
     * remaining. An empty buffer adds no bytes, which matches a zero-length header.
     */
    private fun addPayload(packer: MessagePacker, value: ByteBuffer) {
        val bytes = ByteArray(value.remaining())
        value.get(bytes)

        packer.addPayload(bytes)
    }

    private fun flush() {
        valuePacker.flush()
        keyPacker.flush()
    }

    override fun getFormattedRecord(
        outboundMetadata: OutboundMetadata,
        ignoreErrors: Set<Any>
    ): OutboundRecord<OutboundMetadata> {
        // valueBuffer holds only what has been flushed to it, so this is complete only after
        // recordEnd or recordDelete.
        return InbuiltBytesOutboundRecord(
            getFormattedKey(),
            valueBuffer.toByteArray(),
            "application/x-msgpack",
            outboundMetadata,
            ignoreErrors
        )
    }

    override fun getFormattedKey(): ByteArray? {
        return keyBuffer.toByteArray()
    }

    companion object {
        private const val MESSAGE_FORMAT_VERSION: Byte = 1
        const val MESSAGE_TYPE_WRITE: Byte = 1
        const val MESSAGE_TYPE_DELETE: Byte = 2
        const val FLAGS_DURABLE_DELETE: Byte = 1

        private val logger = KotlinLogging.logger {}
    }
}
