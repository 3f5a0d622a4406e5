/*
 * Reads the start of an XDR record message from a stream and turns it into an XdrRecordMetadata:
 * the 8-byte protocol header, then the 22-byte message header, then the key fields.
 * parseXdrRecordMetadata runs these steps in a fixed order. The protocol header is read straight
 * from the stream, which may then be swapped for an inflating one, and only after that are
 * buffered reads set up over the stream. Every later read goes through a cursor made of buffer and
 * position over chunks taken from inputBuffers, and a new chunk is fetched whenever a value runs
 * past the end of the current one.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Value
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.logging.KLogger
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.outbound.ParticleType
import java.io.InputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.zip.InflaterInputStream
import org.msgpack.core.buffer.InputStreamBufferInput
import org.msgpack.core.buffer.MessageBuffer
import org.msgpack.core.buffer.MessageBufferInput

/**
 * Subclasses can override parseProtocolVersion and use the protected read helpers, which all share
 * the same buffer and position cursor.
 */
open class RecordMetadataParser(private var inputStream: InputStream) {

    companion object {
        val logger: KLogger = KotlinLogging.logger("record-parser")

        private const val PROTOCOL_VERSION = 2
        private const val MESSAGE_TYPE = 3
        private const val COMPRESSED_MESSAGE_TYPE = 4
        /**
         * Limit of 134217728 bytes. It is applied to the declared message size, to the inflated
         * size and to each field size.
         */
        private const val PROTO_SIZE_MAX = 128 * 1024 * 1024

        private const val MESSAGE_HEADER_SIZE = 22

        /**
         * Offset in milliseconds that is added to the masked last-update value to produce
         * lastUpdateTime.
         */
        private const val CITRUSLEAF_EPOCH_MS = 1262304000000L

        private val EMPTY_BUFFER = MessageBuffer.wrap(ByteArray(0))
    }

    /**
     * Starting on an empty buffer means the first read finds nothing left and fetches the first
     * chunk from inputBuffers.
     */
    protected var buffer: MessageBuffer? = EMPTY_BUFFER
    protected var position = 0
    /**
     * Scratch space for a number whose bytes are split across chunks; 8 bytes covers the widest
     * read, a long or a double.
     */
    private val numberBuffer = MessageBuffer.allocate(8)
    /**
     * Offset the number readers read from: the number's start in buffer, or 0 when it was
     * assembled in numberBuffer.
     */
    private var nextReadPosition = 0
    private val decoder = StringDecoder()

    protected var inputBuffers: MessageBufferInput? = null
    private var totalReadBytes = 0L

    internal var bufferSize = 8 * 1024
        // may only be changed before any input has been read
        set(value) {
            // totalReadBytes is only increased when a chunk is left behind or by a subclass, so
            // the size stays changeable until then.
            if (totalReadBytes > 0) {
                throw IllegalStateException("setBufferSize() should not be called once parsing has begun")
            }
            field = value
        }

    private val nextBuffer: MessageBuffer
        get() {
            // When the input has no more chunks, the read fails instead of returning partial data.
            // The size of the chunk being left is added before the switch, so totalReadBytes
            // counts only fully consumed chunks.
            val nextBuffer = inputBuffers!!.next() ?: throw InsufficientBufferException()

            assert(buffer != null)
            totalReadBytes += buffer!!.size()
            return nextBuffer
        }

    @Suppress("UNUSED_PARAMETER")
    open fun parseProtocolVersion(input: InputStream) {
    }

    /**
     * initBuffers must run after parsePayloadSize, because parsePayloadSize may replace
     * inputStream with an inflating stream that the buffered input has to wrap.
     */
    fun parseXdrRecordMetadata(): XdrRecordMetadata {
        parseProtocolVersion(inputStream)
        val messageLength = parsePayloadSize()
        initBuffers()
        val messageHeader = parseMessageHeader()
        val aerospikeKey = parseAerospikeKeyFields(messageHeader.numberOfFields)
        return XdrRecordMetadata(messageLength, messageHeader, aerospikeKey)
    }

    private fun parsePayloadSize(): Long {
        var inputStream = inputStream
        // Header layout: byte 0 is the version, byte 1 is the type, and bytes 2 to 7 are a 48-bit
        // big-endian payload size.
        val protocolHeader = readBytes(inputStream, 8)
        val version = protocolHeader[0].toInt()
        val messageType = protocolHeader[1].toInt()
        var messageSize = bytesToLong(protocolHeader, 2, 6)
        logger.trace(
            "parsed protocol header: version={}, type={}, size={}", version, messageType, messageSize
        )

        if (version != PROTOCOL_VERSION)
            throw UnsupportedMessageFormatException(
                "unsupported protocol version - expected: ${PROTOCOL_VERSION}, actual: $version"
            )

        if (messageSize > PROTO_SIZE_MAX)
            throw ParseException("message size exceeds limit: $messageSize > $PROTO_SIZE_MAX")

        // A compressed message is an 8-byte size followed by deflated data that starts with its
        // own protocol header. The recursive call reads that inner header, so the size returned is
        // the inner one, and the inner type must be a plain message type or another compressed
        // one.
        if (messageType == COMPRESSED_MESSAGE_TYPE) {
            inputStream = inflateStream(inputStream)
            // Stored so that initBuffers later reads the inflated bytes, not the raw ones.
            this.inputStream = inputStream
            messageSize = parsePayloadSize()
        } else if (messageType != MESSAGE_TYPE) {
            throw UnsupportedMessageFormatException(
                "unsupported message type - expected: ${MESSAGE_TYPE}, actual: $messageType"
            )
        }

        return messageSize
    }

    /**
     * Loops because one read call may return fewer bytes than asked for. It throws if the stream
     * ends before size bytes arrive; for example, asking for 8 with only 5 left reports 5 of 8.
     */
    protected fun readBytes(input: InputStream, size: Int): ByteArray {
        val buf = ByteArray(size)
        var remaining = size
        var position = 0

        while (remaining > 0) {
            val read = input.read(buf, position, remaining)
            if (read < 0) {
                break
            }
            remaining -= read
            position += read
        }

        if (remaining > 0) {
            throw InsufficientBufferException(size, size - remaining)
        }

        return buf
    }

    /**
     * Reads len bytes as an unsigned big-endian number. For example, bytes 00 00 01 02 give
     * 0x0102, which is 258; the mask stops negative bytes from sign-extending.
     */
    protected fun bytesToLong(bytes: ByteArray, offset: Int = 0, len: Int = bytes.size): Long {
        var result = 0L
        for (i in offset until offset + len) {
            result = result shl 8
            result = result or (bytes[i].toLong() and 0xff)
        }
        return result
    }

    /**
     * Consumes the 8-byte uncompressed size from the raw stream before wrapping it, so the
     * inflater starts at the deflated data.
     */
    private fun inflateStream(inputStream: InputStream): InputStream {
        val sizeBuf = readBytes(inputStream, Long.SIZE_BYTES)
        var uncompressedSize = bytesToLong(sizeBuf)

        // the uncompressed size may be stored as little endian int64;
        // it is only checked against the limit
        if (uncompressedSize > PROTO_SIZE_MAX) {
            uncompressedSize = java.lang.Long.reverseBytes(uncompressedSize)
        }

        if (uncompressedSize > PROTO_SIZE_MAX) {
            throw ParseException("uncompressed message size exceeds limit: $uncompressedSize > $PROTO_SIZE_MAX")
        }

        return InflaterInputStream(inputStream)
    }

    private fun parseMessageHeader(): Header {
        // the first byte holds the size of the header, which is
        // always 22 bytes in wire protocol 2

        val size = readByte()
        if (size.toInt() != MESSAGE_HEADER_SIZE) {
            throw UnsupportedMessageFormatException(
                "unsupported message header size - expected $MESSAGE_HEADER_SIZE bytes," +
                        " received $size bytes"
            )
        }

        skipBytes(1)
        val info2 = readByte()
        val info3 = readByte()

        skipBytes(1)
        val status = readByte()
        // Any nonzero status rejects the message before its fields are read.
        if (status.toInt() != 0) {
            throw UnsupportedMessageFormatException(
                "unsupported status code - expected: 0, actual: $status"
            )
        }

        val generation = readInt()
        val timeToLive = readInt()
        skipBytes(4)

        val numberOfFields = readShort()
        val numberOfOps = readShort()

        return Header(info2, info3, generation, timeToLive, numberOfFields, numberOfOps)
    }

    protected fun readByte(): Byte {
        // Fast path: the byte is in the current chunk.
        if (buffer!!.size() > position) {
            val value = buffer!!.getByte(position)
            position++
            return value
        }

        nextBuffer()
        return if (buffer!!.size() > 0) {
            val value = buffer!!.getByte(0)
            position = 1
            value
        } else {
            // A zero-length chunk holds nothing, so the method recurses to fetch the next one.
            readByte()
        }
    }

    /**
     * Skips a count that may span several chunks, using up what is left of each chunk before
     * fetching the next.
     */
    protected fun skipBytes(numBytes: Long) {
        var numBytes = numBytes
        while (true) {
            val bufferRemaining = buffer!!.size() - position
            if (bufferRemaining >= numBytes) {
                position += numBytes.toInt()
                return
            } else {
                position += bufferRemaining
                numBytes -= bufferRemaining.toLong()
                nextBuffer()
            }
        }
    }

    protected fun readShort(): Short {
        val buffer = prepareNumberBuffer(Short.SIZE_BYTES)
        return buffer.getShort(nextReadPosition)
    }

    protected fun readInt(): Int {
        val buffer = prepareNumberBuffer(Int.SIZE_BYTES)
        return buffer.getInt(nextReadPosition)
    }

    protected fun readLong(): Long {
        val buffer = prepareNumberBuffer(Long.SIZE_BYTES)
        return buffer.getLong(nextReadPosition)
    }

    protected fun readDouble(): Double {
        val buffer = prepareNumberBuffer(Double.SIZE_BYTES)
        return buffer.getDouble(nextReadPosition)
    }

    /**
     * Reads all numBytes first, even across chunks, so the decoder always gets the complete byte
     * sequence.
     */
    protected fun readString(numBytes: Int): String {
        val bytes = readBytesToBuffer(numBytes)
        return decoder.decodeBytes(bytes)
    }

    protected fun readBytesToBuffer(numBytes: Int): ByteBuffer {
        val bytes = ByteBuffer.allocate(numBytes)

        while (true) {
            val dstRemaining = bytes.remaining()
            val bufferRemaining = buffer!!.size() - position
            if (bufferRemaining >= dstRemaining) {
                buffer!!.getBytes(position, dstRemaining, bytes)
                position += dstRemaining
                (bytes as Buffer).rewind()
                return bytes
            } else {
                buffer!!.getBytes(position, bufferRemaining, bytes)
                position += bufferRemaining
                nextBuffer()
            }
        }
    }

    private fun nextBuffer() {
        buffer = nextBuffer
        position = 0
    }

    /**
     * If the value fits in the current chunk, it is read in place. Otherwise its pieces are copied
     * into numberBuffer. For example, with 3 bytes left and a long to read, those 3 bytes go to
     * offsets 0 to 2, the next chunk supplies 5 bytes at offset 3, and position becomes 5 in that
     * chunk.
     */
    private fun prepareNumberBuffer(readLength: Int): MessageBuffer {
        val remaining = buffer!!.size() - position
        if (remaining >= readLength) {
            nextReadPosition = position
            position += readLength
            return buffer!!
        }

        var readLength = readLength
        var off = 0

        if (remaining > 0) {
            // read first remaining bytes from buffer and second from next one
            numberBuffer.putMessageBuffer(0, buffer!!, position, remaining)
            readLength -= remaining
            off += remaining
        }

        while (true) {
            nextBuffer()
            val nextSize = buffer!!.size()

            if (nextSize >= readLength) {
                numberBuffer.putMessageBuffer(off, buffer!!, 0, readLength)
                position = readLength
                nextReadPosition = 0
                return numberBuffer
            }

            // The next chunk is smaller than what is still missing, so all of it is taken and the
            // loop fetches another.
            numberBuffer.putMessageBuffer(off, buffer!!, 0, nextSize)
            readLength -= nextSize
            off += nextSize
        }
    }

    /**
     * Chunks already left behind plus the cursor in the current chunk.
     */
    protected fun getTotalReadBytes(): Long {
        return totalReadBytes + position
    }

    protected fun increaseTotalReadBytes(delta: Long) {
        totalReadBytes += delta
    }

    @Suppress("NAME_SHADOWING")
    private fun parseAerospikeKeyFields(numFields: Short): Key {
        var namespace = ""
        var set: String? = null
        var digest = byteArrayOf()
        var userKey: Value? = null
        var lastUpdateTime: Long? = null

        // Each field is a 4-byte size, then a type byte, then data. The size counts the type byte,
        // so one is subtracted before the data is read.
        for (i in 0 until numFields) {
            var size = readInt()
            val wireType = readByte()
            val type = FieldType.fromByte(wireType)
            size--
            checkFieldSize(size)

            when (type) {
                FieldType.NAMESPACE ->
                    namespace = readString(size)

                FieldType.DIGEST_RIPE ->
                    digest = copyBytes(size)

                FieldType.LUT ->
                    lastUpdateTime = (readLong() and 0xffffffffffL) + CITRUSLEAF_EPOCH_MS

                FieldType.SET ->
                    set = if (size == 0) null else readString(size)

                FieldType.KEY -> {
                    val userKeyType = readByte()
                    // The key field's size also counts the particle-type byte, so one more is
                    // subtracted.
                    size--
                    checkFieldSize(size)
                    userKey = parseUserKey(userKeyType, size)
                }

                else -> {
                    // Unknown field types are skipped by their size, so the fields after them
                    // still line up.
                    logger.debug { "skipping field of type ${(wireType.toInt() and 0xff)}, size $size" }
                    skipBytes(size.toLong())
                }
            }
        }

        // Fields that were absent keep their defaults: an empty namespace, a null set, an empty
        // digest, a null user key and a null update time.
        val aerospikeKey = Key(namespace, set, digest, userKey, lastUpdateTime)
        logger.trace("parsed message fields: key={}", aerospikeKey)
        return aerospikeKey
    }

    private fun checkFieldSize(size: Int) {
        if (size < 0 || size > PROTO_SIZE_MAX)
            throw ParseException("invalid field size: $size")
    }

    /**
     * Integer and double keys read 8 bytes regardless of size. Strings and blobs read exactly size
     * bytes.
     */
    private fun parseUserKey(type: Byte, size: Int): Value {
        val value = when (ParticleType.fromByte(type)) {
            ParticleType.INTEGER ->
                Value.from(readLong())

            ParticleType.STRING ->
                Value.from(readString(size))

            ParticleType.DOUBLE ->
                Value.from(readDouble())

            ParticleType.BLOB ->
                Value.from(copyBytes(size))

            else ->
                throw ParseException(
                    "unsupported particle type for user key: %d".format(type)
                )
        }
        return value
    }

    /**
     * readBytesToBuffer allocates a heap ByteBuffer of exactly numBytes, so the backing array is
     * returned whole.
     */
    private fun copyBytes(numBytes: Int): ByteArray {
        val buffer = readBytesToBuffer(numBytes)
        if (!buffer.hasArray())
            throw RuntimeException(
                "buffer returned by readBytesToBuffer() is expected to be backed by an array -" +
                        " this is bug!"
            )
        return buffer.array()
    }

    private fun initBuffers() {
        // Resets the cursor for the new chunk source. buffer still holds EMPTY_BUFFER, so the
        // first read fetches a chunk.
        inputBuffers = InputStreamBufferInput(inputStream, bufferSize)
        position = 0
    }
}
