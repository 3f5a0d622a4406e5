package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Value
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.ParticleType
import java.io.InputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.zip.InflaterInputStream
import mu.KLogger
import mu.KotlinLogging
import org.msgpack.core.buffer.InputStreamBufferInput
import org.msgpack.core.buffer.MessageBuffer
import org.msgpack.core.buffer.MessageBufferInput

/**
 * Parses incoming data stream and creates [XdrRecordMetadata] objects.
 *
 * @constructor Create record parser for the given stream.
 */
open class RecordMetadataParser(
    /**
     * Incoming data stream to be parsed.
     */
    inputStream: InputStream,
) {
    companion object {
        /**
         * XDR record parser logger.
         */
        val logger: KLogger = KotlinLogging.logger("record-parser")

        private const val PROTOCOL_VERSION = 2
        private const val MESSAGE_TYPE = 3
        private const val COMPRESSED_MESSAGE_TYPE = 4
        private const val PROTO_SIZE_MAX: Int = 128 * 1024 * 1024
        private const val MESSAGE_HEADER_SIZE = 22
        private const val CITRUSLEAF_EPOCH_MS: Long = 1262304000000
        private val EMPTY_BUFFER: MessageBuffer = MessageBuffer.wrap(byteArrayOf())
    }

    /**
     * Internal stream reference.
     */
    private var inputStream: InputStream = inputStream
    /**
     * The empty start buffer makes the first read fetch a real buffer from inputBuffers.
     */
    protected var buffer: MessageBuffer? = EMPTY_BUFFER
    protected var position: Int = 0
    private val numberBuffer: MessageBuffer = MessageBuffer.allocate(8)
    private var nextReadPosition: Int = 0
    private val decoder: StringDecoder = StringDecoder()
    protected var inputBuffers: MessageBufferInput? = null
    private var totalReadBytes: Long = 0

    /**
     * Buffer size for message buffers - this needs to be set before parsing
     * (i.e. before parseXdrRecordMetadata() is called).
     */
    internal var bufferSize: Int = 8 * 1024
        set(value) {
            // Once bytes have been counted, buffers of the old size are in use, so the size can no
            // longer change.
            if (totalReadBytes > 0) {
                throw IllegalStateException("setBufferSize() should not be called once parsing has begun")
            }
            field = value
        }

    private fun getNextBuffer(): MessageBuffer {
        val next = inputBuffers!!.next() ?: throw InsufficientBufferException()
        assert(buffer != null)
        // This counts the size of the buffer being replaced, before buffer is switched.
        // getTotalReadBytes adds the current position on top.
        totalReadBytes += buffer!!.size()
        return next
    }

    /**
     * Parse protocol version.
     *
     * @param input stream to read from
     */
    open fun parseProtocolVersion(input: InputStream) {
    }

    /**
     * Parses the protocol header, the message header and the key fields.
     *
     * @return parsed record metadata
     */
    fun parseXdrRecordMetadata(): XdrRecordMetadata {
        parseProtocolVersion(inputStream)
        val recordSize = parsePayloadSize()
        // The buffered input is created only after the protocol header is read, because
        // parsePayloadSize may replace inputStream with an inflating stream. Buffering earlier
        // would read compressed bytes.
        initBuffers()
        val header = parseMessageHeader()
        val key = parseAerospikeKeyFields(header.numberOfFields)
        return XdrRecordMetadata(recordSize, header, key)
    }

    private fun parsePayloadSize(): Long {
        var input = inputStream
        val bytes = readBytes(input, 8)
        val version = bytes[0].toInt()
        val type = bytes[1].toInt()
        // The size is the 6 bytes after version and type, read big-endian; for example 00 00 00 00
        // 01 00 gives 256.
        var size = bytesToLong(bytes, 2, 6)
        logger.debug("parsed protocol header: version={}, type={}, size={}", version, type, size)

        if (version != PROTOCOL_VERSION) {
            throw UnsupportedMessageFormatException(
                "unsupported protocol version - expected: $PROTOCOL_VERSION, actual: $version",
            )
        }

        if (size > PROTO_SIZE_MAX) {
            throw ParseException("message size exceeds limit: $size > $PROTO_SIZE_MAX")
        }

        // A compressed message is wrapped in an outer header. The stream is swapped for an
        // inflating one, and the inner protocol header is parsed again, so the size returned is
        // the inner one.
        if (type == COMPRESSED_MESSAGE_TYPE) {
            input = inflateStream(input)
            inputStream = input
            size = parsePayloadSize()
        } else if (type != MESSAGE_TYPE) {
            throw UnsupportedMessageFormatException("unsupported message type - expected: $MESSAGE_TYPE, actual: $type")
        }
        return size
    }

    /**
     * Read bytes to a byte buffer from the [InputStream].
     *
     * @param input input stream to read from
     */
    protected fun readBytes(input: InputStream, length: Int): ByteArray {
        val bytes = ByteArray(length)
        var offset = 0
        var remaining = length
        // read may return fewer bytes than asked, so it loops. It returns -1 at end of stream,
        // which leaves bytes missing and throws below.
        while (remaining > 0) {
            val n = input.read(bytes, offset, remaining)
            if (n < 0) {
                break
            }
            offset += n
            remaining -= n
        }

        if (remaining > 0) {
            throw InsufficientBufferException(length, length - remaining)
        }

        return bytes
    }

    /**
     * Convert bytes to long.
     *
     * @param bytes byte array to convert
     * @param offset offset
     * @param len length
     * @return long
     */
    protected fun bytesToLong(
        bytes: ByteArray,
        offset: Int = 0,
        len: Int = bytes.size,
    ): Long {
        var value: Long = 0
        // Bytes are combined big-endian, masking each to 0..255 so sign bits are not spread.
        for (i in offset until offset + len) {
            value = value shl 8
            value = value or (bytes[i].toLong() and 0xFF)
        }
        return value
    }

    /**
     * Allows the reading of compressed XDR messages.
     *
     * @param input input stream to read from
     * @return an [InflaterInputStream] instance from the raw [InputStream]
     */
    private fun inflateStream(input: InputStream): InputStream {
        val buffer = readBytes(input, 8)
        var decompressedMessageSize = bytesToLong(buffer)
        // The decompressed size is first read big-endian. If that exceeds the limit, it is tried
        // byte-reversed, because a little-endian 100 (64 00 .. 00) reads as a huge big-endian
        // value.
        if (decompressedMessageSize > PROTO_SIZE_MAX) {
            decompressedMessageSize = java.lang.Long.reverseBytes(decompressedMessageSize)
        }
        if (decompressedMessageSize > PROTO_SIZE_MAX) {
            throw ParseException("uncompressed message size exceeds limit: $decompressedMessageSize > $PROTO_SIZE_MAX")
        }
        return InflaterInputStream(input)
    }

    /**
     * Parses the message header, which contains the counts for fields and
     * operations. This header immediately follows the 8 byte protocol header.
     *
     * @return parsed internal [Header]
     */
    private fun parseMessageHeader(): Header {
        val headerSize = readByte()
        // Only the 22-byte header size is accepted.
        if (headerSize.toInt() != MESSAGE_HEADER_SIZE) {
            throw UnsupportedMessageFormatException(
                "unsupported message header size - expected $MESSAGE_HEADER_SIZE bytes, received $headerSize bytes",
            )
        }

        // Header layout is size, info1, info2, info3, unused, status (6 bytes), then generation 4,
        // TTL 4, skipped 4, field count 2 and op count 2, which totals 22.
        skipBytes(1) // ignore first info byte
        val info2 = readByte()
        val info3 = readByte()
        skipBytes(1) // ignore header unused field
        val status = readByte()
        if (status.toInt() != 0) {
            throw UnsupportedMessageFormatException("unsupported status code - expected: 0, actual: $status")
        }

        val generation = readInt()
        val timeToLive = readInt()
        skipBytes(4) // ignored 4-byte field
        val numberOfFields = readShort()
        val numberOfOps = readShort()
        return Header(
            informationBytes2 = info2,
            informationBytes3 = info3,
            generation = generation,
            recordTTL = timeToLive,
            numberOfFields = numberOfFields,
            numberOfOps = numberOfOps,
        )
    }

    /**
     * Read a byte from buffer.
     *
     * @return byte
     */
    protected fun readByte(): Byte {
        if (buffer!!.size() > position) {
            val value = buffer!!.getByte(position)
            position++
            return value
        }

        nextBuffer()

        if (buffer!!.size() > 0) {
            val value = buffer!!.getByte(0)
            position = 1
            return value
        }

        // The next buffer may be empty, so this retries. It stops only on a byte or on
        // InsufficientBufferException from getNextBuffer at end of input.
        return readByte()
    }

    /**
     * Skip bytes in stream.
     *
     * @param numBytes number of bytes
     */
    protected fun skipBytes(numBytes: Long) {
        var remaining = numBytes
        while (true) {
            val bufferRemaining = buffer!!.size() - position
            // This consumes whole buffers until the remaining skip fits in the current one.
            if (bufferRemaining >= remaining) {
                position += remaining.toInt()
                return
            }
            position += bufferRemaining
            remaining -= bufferRemaining.toLong()
            nextBuffer()
        }
    }

    /**
     * Read short from buffer.
     *
     * @return short
     */
    protected fun readShort(): Short {
        val buffer = prepareNumberBuffer(2)
        return buffer.getShort(nextReadPosition)
    }

    /**
     * Read int from buffer.
     *
     * @return int
     */
    protected fun readInt(): Int {
        val buffer = prepareNumberBuffer(4)
        return buffer.getInt(nextReadPosition)
    }

    /**
     * Read long from buffer.
     *
     * @return long
     */
    protected fun readLong(): Long {
        val buffer = prepareNumberBuffer(8)
        return buffer.getLong(nextReadPosition)
    }

    /**
     * Read double from buffer.
     *
     * @return double
     */
    protected fun readDouble(): Double {
        val buffer = prepareNumberBuffer(8)
        return buffer.getDouble(nextReadPosition)
    }

    /**
     * Read string from buffer.
     *
     * @param length length of string to read
     * @return string
     */
    protected fun readString(length: Int): String {
        val buffer = readBytesToBuffer(length)
        return decoder.decodeBytes(buffer)
    }

    /**
     * Read bytes from buffer.
     *
     * @param length length of bytes to read
     * @return byte buffer
     */
    protected fun readBytesToBuffer(length: Int): ByteBuffer {
        // The length is checked before allocation, so a corrupt negative or huge length fails here
        // instead of allocating.
        if (length < 0 || length > PROTO_SIZE_MAX) {
            throw ParseException("invalid length: $length")
        }
        val dst = ByteBuffer.allocate(length)
        while (true) {
            val remaining = dst.remaining()
            val bufferRemaining = buffer!!.size() - position
            if (bufferRemaining >= remaining) {
                buffer!!.getBytes(position, remaining, dst)
                position += remaining
                (dst as Buffer).rewind()
                return dst
            }
            buffer!!.getBytes(position, bufferRemaining, dst)
            position += bufferRemaining
            nextBuffer()
        }
    }

    private fun nextBuffer() {
        buffer = getNextBuffer()
        position = 0
    }

    /**
     * If the number fits in the current buffer, the caller reads it in place at nextReadPosition.
     * Otherwise its bytes are gathered across buffers into numberBuffer, read from 0. For example,
     * with 2 bytes left and an int requested, 2 bytes are copied, then 2 come from the next buffer
     * and position becomes 2.
     */
    private fun prepareNumberBuffer(readLength: Int): MessageBuffer {
        var working = readLength
        var destPosition = 0
        val remaining = buffer!!.size() - position

        if (remaining >= working) {
            nextReadPosition = position
            position += working
            return buffer!!
        }

        if (remaining > 0) {
            numberBuffer.putMessageBuffer(0, buffer!!, position, remaining)
            working -= remaining
            destPosition += remaining
        }

        while (true) {
            nextBuffer()
            val nextSize = buffer!!.size()
            if (nextSize >= working) {
                break
            }
            numberBuffer.putMessageBuffer(destPosition, buffer!!, 0, nextSize)
            working -= nextSize
            destPosition += nextSize
        }

        numberBuffer.putMessageBuffer(destPosition, buffer!!, 0, working)
        position = working
        nextReadPosition = 0
        return numberBuffer
    }

    /**
     * Get how many bytes have been read.
     *
     * @return number of bytes read
     */
    protected fun getTotalReadBytes(): Long = totalReadBytes + position

    /**
     * Increase the count of bytes read from the source stream.
     *
     * @param delta number of bytes
     */
    protected fun increaseTotalReadBytes(delta: Long) {
        totalReadBytes += delta
    }

    /**
     * Parse keys fields.
     *
     * @param numFields number of fields to parse
     * @return [Key]
     */
    private fun parseAerospikeKeyFields(numFields: Short): Key {
        var namespace = ""
        var set: String? = null
        var digest = byteArrayOf()
        var userKey: Value? = null
        var lastUpdateTime: Long? = null

        for (i in 0 until numFields) {
            var size = readInt()
            // The field size counts the 1-byte type that follows it, so a size below 1 cannot be
            // valid. After the decrement, size is the data length only.
            if (size < 1 || size > PROTO_SIZE_MAX) {
                throw ParseException("invalid field size: $size")
            }
            val type = readByte()
            val fieldType = FieldType.fromByte(type)
            size--

            when (fieldType) {
                FieldType.NAMESPACE -> namespace = readString(size)

                FieldType.SET ->
                    set =
                        if (size == 0) {
                            // An empty set field means the record has no set.
                            null
                        } else {
                            readString(size)
                        }

                FieldType.KEY -> {
                    val userKeyType = readByte()
                    // A key field starts with a 1-byte particle type, which is not part of the key
                    // value itself.
                    size--
                    userKey = parseUserKey(userKeyType, size)
                }

                FieldType.DIGEST_RIPE -> digest = copyBytes(size)

                // Only the low 40 bits of the stored value are kept. That value counts
                // milliseconds from CITRUSLEAF_EPOCH_MS, so adding the epoch turns it into Unix
                // milliseconds.
                FieldType.LUT -> lastUpdateTime = (0xFF_FFFF_FFFFL and readLong()) + CITRUSLEAF_EPOCH_MS

                else -> {
                    logger.debug { "skipping field of type ${type.toInt() and 0xFF}, size $size" }
                    skipBytes(size.toLong())
                }
            }
        }
        val recordKey = Key(namespace, set, digest, userKey, lastUpdateTime)
        logger.debug("parsed message fields: key={}", recordKey)
        return recordKey
    }

    /**
     * Parse user key.
     *
     * @param type type
     * @param length length
     * @return key
     */
    private fun parseUserKey(
        type: Byte,
        length: Int,
    ): Value {
        val keyType = ParticleType.fromByte(type)
        return when (keyType) {
            // An integer key is always read as 8 bytes, whatever length says.
            ParticleType.INTEGER -> Value.from(readLong())
            ParticleType.STRING -> Value.from(readString(length))
            ParticleType.DOUBLE -> Value.from(readDouble())
            ParticleType.BLOB -> Value.from(copyBytes(length))
            else -> {
                val errorMessage = "unsupported particle type for user key: %d"
                val message = String.format(errorMessage, type)
                throw ParseException(message)
            }
        }
    }

    /**
     * Copy bytes from buffer.
     *
     * @param len length
     * @return byte array
     */
    private fun copyBytes(len: Int): ByteArray {
        val buffer: ByteBuffer = readBytesToBuffer(len)
        // readBytesToBuffer uses ByteBuffer.allocate, which is heap-backed, so array() is exactly
        // the len bytes read.
        if (buffer.hasArray()) {
            return buffer.array()
        }
        throw RuntimeException(
            "buffer " +
                "returned" + " by readBytesToBuffer() is expected to be backed by an array - this is " + "bug!",
        )
    }

    /**
     * Init buffers.
     */
    private fun initBuffers() {
        // This reads inputStream in chunks of bufferSize. Position restarts at 0 for the new
        // buffer sequence.
        inputBuffers = InputStreamBufferInput(inputStream, bufferSize)
        position = 0
    }
}
