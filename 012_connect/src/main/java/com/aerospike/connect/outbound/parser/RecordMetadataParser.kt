/*
 * Reads the start of an Aerospike wire message from a stream: an 8-byte protocol header, an
 * optional compressed wrapper, the 22-byte message header and the key fields. The protocol header
 * is read straight from the stream. Once the payload size is known, initBuffers wraps the possibly
 * inflated stream in chunked msgpack buffers. From then on, buffer and position track the current
 * chunk, and every protected read helper crosses chunk boundaries by calling nextBuffer.
 * parseRecordParsingMetadata fixes the call order, and subclasses can keep reading the payload
 * with the same helpers afterwards.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.ParticleType
import com.aerospike.connect.data.RecordParsingMetadata
import com.aerospike.connect.data.Value
import java.io.InputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.zip.InflaterInputStream
import mu.KotlinLogging
import org.msgpack.core.buffer.InputStreamBufferInput
import org.msgpack.core.buffer.MessageBuffer
import org.msgpack.core.buffer.MessageBufferInput

open class RecordMetadataParser(private var inputStream: InputStream) {
    /**
     * Starts as a zero-length buffer, so the first read finds no bytes left and pulls the first
     * real chunk.
     */
    protected var buffer: MessageBuffer? = EMPTY_BUFFER
    protected var position = 0

    /**
     * Scratch space for a number whose bytes straddle two or more chunks, sized for the widest
     * read, which is 8 bytes.
     */
    private val numberBuffer: MessageBuffer = MessageBuffer.allocate(8)
    /**
     * Offset at which the buffer returned by prepareNumberBuffer holds the requested number.
     */
    private var nextReadPosition = 0
    private val decoder = StringDecoder()
    protected var inputBuffers: MessageBufferInput? = null
    /**
     * Sum of the sizes of chunks already left behind; the bytes used in the current chunk are
     * added separately by getTotalReadBytes.
     */
    private var totalReadBytes: Long = 0
    private var payloadSize: Long = 0

    private fun getNextBuffer(): MessageBuffer {
        // A null from the input means the stream ran out mid-message.
        val next = inputBuffers!!.next()
        if (next == null) {
            throw InsufficientBufferException()
        } else {
            assert(this.buffer != null)
            // Counts the chunk being replaced, so totals stay right when a read moves on to the
            // next chunk.
            this.totalReadBytes += this.buffer!!.size().toLong()
            return next
        }
    }

    /**
     * Gets the raw stream before the protocol header is read, so any bytes an override consumes
     * must come before that header.
     */
    open fun parseProtocolVersion(input: InputStream) {
        // no-op hook for subclasses
    }

    fun parseRecordParsingMetadata(): RecordParsingMetadata {
        parseProtocolVersion(inputStream)
        val payloadSize: Long = parsePayloadSize()
        this.payloadSize = payloadSize
        // Must run after parsePayloadSize, because a compressed message replaces inputStream and
        // the chunks have to come from the inflated stream.
        initBuffers()
        val header: Header = parseMessageHeader()
        val key = parseAerospikeKeyFields(header.numberOfFields)
        return RecordParsingMetadata(payloadSize, header, key)
    }

    private fun parsePayloadSize(): Long {
        var input = inputStream
        // Layout: byte 0 is the version, byte 1 the type, bytes 2 to 7 a big-endian size.
        val protoBuffer = readBytes(input, PROTO_SIZE_BYTES)

        val version = protoBuffer[PROTO_VERSION_OFFSET].toInt()
        val type = protoBuffer[PROTO_TYPE_OFFSET].toInt()
        var size = bytesToLong(protoBuffer, PROTO_SIZE_OFFSET, PROTO_SIZE_LEN)
        logger.debug("parsed protocol header: version={}, type={}, size={}", version, type, size)

        if (version != PROTOCOL_VERSION) {
            throw UnsupportedMessageFormatException(String.format(
                "unsupported protocol version - expected: %d, actual: %d",
                PROTOCOL_VERSION, version
            ))
        }
        // The limit is checked before the type, so the compressed size is bounded as well as the
        // inner one.
        if (size > PROTO_SIZE_MAX) {
            throw ParseException(String.format("message size exceeds limit: %d > %d", size, PROTO_SIZE_MAX))
        }
        when (type) {
            COMPRESSED_MESSAGE_TYPE -> {
                input = inflateStream(input)
                // Stored so later chunked reads come from the inflated data.
                inputStream = input
                // The inflated data starts with its own protocol header, so the recursion
                // re-checks version, size and type and returns the inner payload size.
                size = parsePayloadSize()
            }

            MESSAGE_TYPE -> {

            }

            else -> throw UnsupportedMessageFormatException(String.format(
                "unsupported message type - expected: %d, actual: %d",
                MESSAGE_TYPE, type
            ))
        }

        return size
    }

    protected fun readBytes(input: InputStream, size: Int): ByteArray {
        val buf = ByteArray(size) // possibly a large allocation...
        var remaining = size
        var position = 0
        while (remaining > 0) {
            val read = input.read(buf, position, remaining)

            // End of stream; the shortfall is reported just below.
            if (read < 0) {
                break
            }
            remaining -= read
            position += read
        }
        // For example, asking for 8 bytes when the stream ends after 5 raises the exception with 8
        // and 5.
        if (remaining > 0) {
            throw InsufficientBufferException(size, size - remaining)
        }

        return buf
    }

    /**
     * Big-endian: each step shifts left 8 bits, and the 0xFF mask stops a negative byte from
     * sign-extending. Bytes 01 00 at the end give 256.
     */
    protected fun bytesToLong(bytes: ByteArray, offset: Int = 0, len: Int = bytes.size): Long {
        var result: Long = 0
        for (i in offset until offset + len) {
            result = result shl 8
            result = result or (bytes[i].toLong() and 0xFFL)
        }
        return result
    }

    private fun inflateStream(input: InputStream): InputStream {
        // Eight bytes giving the uncompressed size, read ahead of the deflated body.
        val buf = readBytes(input, PROTO_SIZE_BYTES)

        var size = bytesToLong(buf)
        // An oversized value is retried with its bytes reversed, which accepts a little-endian
        // size: for 1000 stored as E8 03 00..., the big-endian reading is huge, and after reversal
        // it is 1000.
        if (size > PROTO_SIZE_MAX) {
            size = java.lang.Long.reverseBytes(size)
        }
        if (size > PROTO_SIZE_MAX) {
            throw ParseException(String.format("uncompressed message size exceeds limit: %d > %d", size, PROTO_SIZE_MAX))
        }

        // Everything after the size prefix is treated as a zlib stream.
        return InflaterInputStream(input)
    }

    /**
     * Widths: size 1, info1 1, info2 1, info3 1, unused 1, status 1, generation 4, TTL 4,
     * transaction time 4, field count 2, op count 2, giving 22 bytes in all.
     */
    private fun parseMessageHeader(): Header {
        val size = readByte()
        if (size.toInt() != MESSAGE_HEADER_SIZE) {
            throw UnsupportedMessageFormatException(String.format(
                "unsupported message header size - expected %d bytes, received %d bytes",
                MESSAGE_HEADER_SIZE, size
            ))
        }

        skipBytes(1) // skip info1 flags
        val info2Flags = readByte()
        val info3Flags = readByte()
        skipBytes(1) // skip zero byte

        val status = readByte()
        // Only a zero status is accepted here.
        if (status.toInt() != 0) {
            throw UnsupportedMessageFormatException(String.format(
                "unsupported status code - expected: 0, actual: %d", status
            ))
        }

        val generation = readInt()
        val timeToLive = readInt()
        skipBytes(4) // ignore server transaction duration

        // The field count drives parseAerospikeKeyFields, and the op count is returned for later
        // parsing.
        val numberOfFields = readShort()
        val numberOfOps = readShort()

        return Header(info2Flags, info3Flags, generation, timeToLive, numberOfFields, numberOfOps)
    }

    protected fun readByte(): Byte {
        // Fast path while the current chunk still has bytes.
        if (buffer!!.size() > position) {
            val b: Byte = buffer!!.getByte(position)
            position += 1
            return b
        } else {
            nextBuffer()
            if (buffer!!.size() > 0) {
                val b: Byte = buffer!!.getByte(0)
                position = 1
                return b
            } else {
                // A zero-size chunk is skipped by trying again with the next one.
                return this.readByte()
            }
        }
    }

    protected fun skipBytes(numBytes: Long) {
        var numBytes: Long = numBytes
        while (true) {
            // The current chunk is used up and the rest is skipped in later chunks; a skip ending
            // exactly at a chunk's end stays in that chunk.
            val bufferRemaining = buffer!!.size() - position
            if (bufferRemaining < numBytes) {
                position += bufferRemaining
                numBytes -= bufferRemaining.toLong()
                nextBuffer()
            } else {
                position += numBytes.toInt()
                return
            }
        }
    }

    protected fun readShort(): Short {
        return prepareNumberBuffer(2).getShort(nextReadPosition)
    }

    protected fun readInt(): Int {
        return prepareNumberBuffer(4).getInt(nextReadPosition)
    }

    protected fun readLong(): Long {
        return prepareNumberBuffer(8).getLong(nextReadPosition)
    }

    protected fun readDouble(): Double {
        return prepareNumberBuffer(8).getDouble(nextReadPosition)
    }

    protected fun readString(numBytes: Int): String {
        val bytes = readBytesToBuffer(numBytes)
        return decoder.decodeBytes(bytes)
    }

    /**
     * Copies numBytes across as many chunks as needed into a heap buffer, which copyBytes depends
     * on being array-backed.
     */
    protected fun readBytesToBuffer(numBytes: Int): ByteBuffer {
        val bytes = ByteBuffer.allocate(numBytes)
        while (true) {
            val dstRemaining = bytes.remaining()
            val bufferRemaining = buffer!!.size() - position
            if (bufferRemaining < dstRemaining) {
                buffer!!.getBytes(position, bufferRemaining, bytes)
                position += bufferRemaining
                nextBuffer()
            } else {
                buffer!!.getBytes(position, dstRemaining, bytes)
                position += dstRemaining
                (bytes as Buffer).rewind()
                return bytes
            }
        }
    }

    /**
     * Resets position because each new chunk is read from its start.
     */
    private fun nextBuffer() {
        buffer = getNextBuffer()
        position = 0
    }

    /**
     * If the number fits in the current chunk, that chunk is returned with nextReadPosition at its
     * offset. Otherwise the bytes are gathered into numberBuffer at offset 0. For example, a
     * 4-byte int with 3 bytes left copies those 3, then 1 byte from the next chunk, and leaves
     * position at 1.
     */
    private fun prepareNumberBuffer(readLength: Int): MessageBuffer {
        var readLength: Int = readLength
        val remaining: Int = buffer!!.size() - position
        if (remaining >= readLength) {
            nextReadPosition = position
            position += readLength
            return buffer!!
        } else {
            var off = 0
            if (remaining > 0) {
                numberBuffer.putMessageBuffer(0, buffer!!, position, remaining)
                readLength -= remaining
                off += remaining
            }
            while (true) {
                nextBuffer()
                val nextSize: Int = buffer!!.size()
                // Chunks too small to finish the number are copied whole, and the loop moves on to
                // the next one.
                if (nextSize >= readLength) {
                    numberBuffer.putMessageBuffer(off, buffer!!, 0, readLength)
                    position = readLength
                    nextReadPosition = 0
                    return numberBuffer
                }

                numberBuffer.putMessageBuffer(off, buffer!!, 0, nextSize)
                readLength -= nextSize
                off += nextSize
            }
        }
    }

    /**
     * Bytes used since initBuffers, not counting the 8-byte protocol header read before it, so it
     * is directly comparable with payloadSize.
     */
    protected fun getTotalReadBytes(): Long {
        return totalReadBytes + position
    }

    /**
     * Chunk size passed to InputStreamBufferInput; it only takes effect if set before initBuffers
     * runs.
     */
    internal var bufferSize = 8192
        set(value) {
            if (totalReadBytes > 0) {
                throw IllegalStateException("setBufferSize() should not be called once parsing has begun")
            }
            field = value
        }

    /**
     * Lets subclasses count bytes they consume without going through the chunk readers.
     */
    protected fun increaseTotalReadBytes(delta: Long) {
        totalReadBytes += delta
    }

    private fun parseAerospikeKeyFields(numFields: Short): Key {
        var namespace = ""
        var set : String? = null
        var digest = ByteArray(0)
        var value : Value? = null
        var lastUpdateTime : Long? = null

        // Each field is a 4-byte size that includes the type byte, then the type byte, then the
        // content; a size of 5 gives 4 content bytes.
        for (i in 0 until numFields) {
            val size = readInt()
            val wireType = readByte()
            val type = FieldType.fromByte(wireType)
            val contentSize = size - 1
            // Rejects a negative content size, and any field claiming more bytes than remain in
            // the payload.
            if (contentSize < 0 || contentSize > payloadSize - getTotalReadBytes()) {
                throw ParseException(String.format("invalid field size: %d", size))
            }

            when (type) {
                FieldType.NAMESPACE -> namespace = readString(contentSize)
                FieldType.SET -> set = readString(contentSize)
                FieldType.KEY -> {
                    if (contentSize < 1) {
                        throw ParseException(String.format("invalid key field size: %d", size))
                    }
                    // The first content byte gives the particle type of the user key, and the rest
                    // is its value.
                    val keyType = readByte()
                    value = parseUserKey(keyType, contentSize - 1)
                }

                FieldType.DIGEST_RIPE -> digest = copyBytes(contentSize)
                FieldType.LUT -> {
                    // forced cast to a Long skip bytes for padding, those are sign bytes not intended
                    // for long types this is why converting them to long without the AND
                    // we completely mess up the calculation
                    val ll_time = (readLong() and 0xFFFFFFFFFFL)
                    // citrus leaf epoch is 2010 Jan 1st
                    val epoch_time = 1262304000000L
                    lastUpdateTime = ll_time + epoch_time
                }

                else -> {
                    // Unknown field types are skipped by size, so parsing stays aligned for the
                    // next field.
                    logger.debug { "skipping field of type ${wireType.toUByte()}, size $contentSize" }
                    skipBytes(contentSize.toLong())
                }
            }
        }

        val key = Key(namespace, set, digest, value, lastUpdateTime)
        logger.debug("parsed message fields: key={}", key)
        return key
    }

    /**
     * INTEGER and DOUBLE read 8 bytes whatever the size, while STRING and BLOB use size.
     */
    private fun parseUserKey(type: Byte, size: Int): Value {
        val valueType = ParticleType.fromByte(type)
        return when (valueType) {
            ParticleType.INTEGER -> Value.from(readLong())
            ParticleType.STRING -> Value.from(readString(size))
            ParticleType.DOUBLE -> Value.from(readDouble())
            ParticleType.BLOB -> Value.from(copyBytes(size))
            else -> throw ParseException(String.format("unsupported particle type for user key: %d", type))
        }
    }

    private fun copyBytes(numBytes: Int): ByteArray {
        // TODO: this method makes a copy of data when the data can be larger than one message buffer
        // this could be more efficient...
        val buffer = readBytesToBuffer(numBytes)
        // Holds because readBytesToBuffer allocates with ByteBuffer.allocate.
        if (!buffer.hasArray()) {
            throw RuntimeException("buffer returned by readBytesToBuffer() is expected to be backed by "
                + "an array - this is bug!")
        } else {
            return buffer.array()
        }
    }

    private fun initBuffers() {
        // Reads before this call fail, because the read helpers dereference inputBuffers through
        // the current buffer.
        inputBuffers = InputStreamBufferInput(inputStream, bufferSize)
        position = 0
    }

    companion object {
        val logger = KotlinLogging.logger("record-parser")

        private const val PROTOCOL_VERSION = 2
        private const val MESSAGE_TYPE = 3
        private const val COMPRESSED_MESSAGE_TYPE = 4

        /**
         * 128 MiB cap, applied to the wire size and the uncompressed size alike.
         */
        private const val PROTO_SIZE_MAX = 128 * 1024 * 1024
        private const val PROTO_SIZE_BYTES = 8
        private const val PROTO_SIZE_LEN = 6
        private const val PROTO_VERSION_OFFSET = 0
        private const val PROTO_TYPE_OFFSET = 1
        private const val PROTO_SIZE_OFFSET = 2

        private val EMPTY_BUFFER: MessageBuffer = MessageBuffer.wrap(ByteArray(0))
        /**
         * Matches the first byte of the message header, which counts the header's own length.
         */
        private const val MESSAGE_HEADER_SIZE = 22
        // milliseconds from unix epoch to Jan 1 2010 (citrusleaf epoch)
        private const val CITRUSLEAF_EPOCH_MS: Long = 1262304000000L
    }
}
