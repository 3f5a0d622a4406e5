/*
 * Decodes one record message from a byte stream and reports its key, metadata and bins to a
 * ContentHandler. parse runs a fixed order of steps. A subclass reads the protocol version, then
 * an 8-byte protocol header is read straight from the stream, wrapping it in an inflater for
 * compressed messages. Everything after that is read through msgpack buffered input, which arrives
 * as a series of MessageBuffer chunks. The buffer, position and consumedBytes fields form one
 * cursor shared by every read helper; each helper pulls the next chunk when the current one runs
 * out, and totalReadBytes is derived from that cursor. List and map bins are read by
 * MessagePackConverter over a slice of the same input, after which the cursor is moved past what
 * it read.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.ParticleType
import com.aerospike.connect.data.Value
import com.aerospike.connect.handler.ContentHandler
import com.aerospike.connect.handler.ContentHandlerException
import com.google.inject.assistedinject.Assisted

import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.zip.InflaterInputStream

import javax.inject.Inject

import mu.KotlinLogging

import org.msgpack.core.MessagePack
import org.msgpack.core.MessageUnpacker
import org.msgpack.core.buffer.InputStreamBufferInput
import org.msgpack.core.buffer.MessageBuffer
import org.msgpack.core.buffer.MessageBufferInput

/**
 * The stream is a var because a compressed message replaces it with an inflating stream before the
 * buffered input is built on top of it.
 */
abstract class RecordParser @Inject constructor(
        @Assisted private var inputStream: InputStream,
        @Assisted protected val handler: ContentHandler) {

    companion object {
        private const val MESSAGE_HEADER_SIZE = 22
        private const val PROTOCOL_VERSION = 2
        private const val MESSAGE_TYPE = 3
        private const val COMPRESSED_MESSAGE_TYPE = 4
        /**
         * Upper bound for protocol sizes, uncompressed sizes and every byte count passed to
         * checkDataSize.
         */
        private const val PROTO_SIZE_MAX: Int = 128 * 1024 * 1024
        /**
         * A zero-size starting buffer, so the first read of any kind immediately pulls a real
         * chunk from the input; getNextBuffer then adds 0 to consumedBytes.
         */
        private val EMPTY_BUFFER: MessageBuffer = MessageBuffer.wrap(ByteArray(0))

        private val logger = KotlinLogging.logger("record-parser")

        /**
         * Throws on the first key that is not a String, Int, Long or BigInteger, with a separate
         * message for a null key; an empty map passes.
         */
        fun assertValidKeyTypes(map: Map<Any?, Any?>) {
            for (type in map.keys) {
                if (invalidType(type)) {
                    if (type == null) {
                        throw Exception("Key in map is null")
                    } else {
                        throw Exception("Key type ${type::class} is not allowed. $allowedTypes")
                    }
                }
            }
        }

        private fun invalidType(type: Any?): Boolean =
                type !is String && type !is Int && type !is Long && type !is BigInteger

        private const val allowedTypes = "Allowed types are: String, Int, Long and BigInteger"

        /**
         * Rejects the same types as assertValidKeyTypes, then keeps strings as they are and
         * prefixes anything else with an underscore, e.g. 42 becomes "_42" and BigInteger 10
         * becomes "_10".
         */
        fun convertToValidAvroKey(key: Any?): String {
            if (invalidType(key)) {
                val type = key?.javaClass ?: "null"
                throw Exception("Key type $type is not allowed. $allowedTypes")
            }

            // special handling is not required for string case.
            return if (key is String) key else "_$key"
        }
    }

    private var inputBuffers: MessageBufferInput? = null
    private val decoder = StringDecoder()

    /**
     * Sets the size for input buffers used to read incoming data. Default is 8k.
     */
    var bufferSize = 8 * 1024
        set(value) {
            // Any nonzero consumedBytes means chunks of the old size are already in use, so
            // changing the size then is refused.
            if (consumedBytes > 0) {
                throw IllegalStateException("setBufferSize() should not be called once parsing has begun")
            }
            field = value
        }

    private var buffer: MessageBuffer = EMPTY_BUFFER
    private var position: Int = 0
    /**
     * Bytes of all chunks already left behind; together with position this gives the absolute
     * offset in the buffered input.
     */
    private var consumedBytes: Long = 0L

    /**
     * Returns total number of bytes consumed by this parser so far.
     * Should be called after the [parse] method returns to calculate
     * the entire size of parsed record stream.
     */
    val totalReadBytes: Long get() = consumedBytes + position

    // buffer for reading numbers (short, int, long, double)
    private val numberBuffer: MessageBuffer = MessageBuffer.allocate(8)
    /**
     * Offset in whichever buffer prepareNumberBuffer returned at which the number starts: the live
     * chunk's old position, or 0 in numberBuffer.
     */
    private var nextReadPosition = 0

    /**
     * Parses input stream and emits data to the content handler.
     */
    fun parse() {
        try {
            // The order matters, because parseProtocolHeader may swap inputStream for an inflating
            // stream, and initBuffers then reads the property so the buffered input wraps the
            // decompressed data.
            parseProtocolVersion(inputStream)
            val protocolMessageSize = parseProtocolHeader(inputStream)
            initBuffers(inputStream)

            val header = parseMessageHeader()
            // The field section follows the 22-byte message header directly and must be consumed
            // before the ops.
            val key = parseAerospikeKeyFields(header.numberOfFields)
            parseMessageBody(header, key)

            // totalReadBytes counts only bytes after the 8-byte protocol header, which is what the
            // header's size field covers. For a compressed message the size comes from the inner
            // header.
            val remainingBytes = protocolMessageSize - totalReadBytes
            if (remainingBytes > 0) {
                logger.warn("remaining unread bytes in input buffer: {}", remainingBytes)
                skipBytes(remainingBytes)
            }
            logger.debug("total bytes read: {}", totalReadBytes)

        } catch (e: IOException) {
            throw ParseException("i/o error parsing the record stream", e)
        } finally {
            try {
                // The buffered input is closed whether parsing succeeded or failed, and close
                // errors are dropped so they cannot hide the original exception.
                inputBuffers?.close()
            } catch (e: IOException) {
                // ignore
            }
        }
    }

    abstract fun parseProtocolVersion(input : InputStream)

    private fun initBuffers(input: InputStream) {
        inputBuffers = InputStreamBufferInput(input, bufferSize)
        consumedBytes = 0L
        position = 0
    }

    /**
     * Layout of the 8 bytes: version, type, then a 6-byte big-endian size, e.g. size bytes 00 00
     * 00 00 01 00 give 256.
     */
    private fun parseProtocolHeader(input: InputStream): Long {
        var theInputStream = input
        val protoBytes = readBytes(theInputStream, 8)

        val version = protoBytes[0].toInt()
        val type = protoBytes[1].toInt()
        var size = bytesToLong(protoBytes, 2, 6)

        logger.debug("parsed protocol header: version={}, type={}, size={}", version, type, size)

        if (version != PROTOCOL_VERSION) {
            throw UnsupportedMessageFormatException("unsupported protocol version - expected: $PROTOCOL_VERSION, actual: $version")
        }

        // The check runs before the type check, so even the outer size of a compressed message
        // must fit the limit.
        if (size > PROTO_SIZE_MAX) {
            throw ParseException("message size exceeds limit: $size > $PROTO_SIZE_MAX")
        }

        if (type == COMPRESSED_MESSAGE_TYPE) {
            // wrap input stream with inflater, read the next header
            theInputStream = inflateStream(theInputStream)
            this.inputStream = theInputStream
            // Recurses to read the inner protocol header from the decompressed data, and its size
            // replaces the outer one.
            size = parseProtocolHeader(theInputStream)
        } else if (type != MESSAGE_TYPE) {
            throw UnsupportedMessageFormatException("unsupported message type - expected: $MESSAGE_TYPE, actual: $type")
        }

        return size
    }

    /**
     * Reads the 8-byte uncompressed length from the raw stream before inflating. If big-endian
     * reading gives a value over the limit, it is byte-reversed. For example, 256 stored
     * little-endian (00 01 00 00 00 00 00 00) first reads as 2^48, and reversing gives 256.
     */
    private fun inflateStream(input: InputStream): InputStream {
        val buf = readBytes(input, 8)
        var uncompressedSize = bytesToLong(buf)
        if (uncompressedSize > PROTO_SIZE_MAX) {
            // the size may be little-endian - reverse it
            uncompressedSize = java.lang.Long.reverseBytes(uncompressedSize)
        }
        if (uncompressedSize > PROTO_SIZE_MAX) {
            throw ParseException("uncompressed message size exceeds limit: $uncompressedSize > $PROTO_SIZE_MAX")
        }
        return InflaterInputStream(input)
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked; end of stream before size
     * bytes ends in InsufficientBufferException carrying the requested and received counts.
     */
    private fun readBytes(input: InputStream, size: Int): ByteArray {
        val buf = ByteArray(size)
        var remaining = size
        var offset = 0
        while (remaining > 0) {
            val read = input.read(buf, offset, remaining)
            if (read < 0) {
                break
            }
            remaining -= read
            offset += read
        }
        if (remaining > 0) {
            throw InsufficientBufferException(size, size - remaining)
        }
        return buf
    }

    /**
     * Consumes exactly 22 bytes: size, one skipped byte, info2, info3, one skipped byte, status,
     * generation (4), TTL (4), four skipped bytes, field count (2) and op count (2).
     */
    private fun parseMessageHeader(): Header {
        val headerSize: Byte = readByte()
        if (headerSize.toInt() != MESSAGE_HEADER_SIZE) {
            throw UnsupportedMessageFormatException("unsupported message header size - expected $MESSAGE_HEADER_SIZE bytes, received $headerSize bytes")
        }

        skipBytes(1L)

        val info2 = readByte()
        val info3 = readByte()

        skipBytes(1)

        val status = readByte()
        if (status.toInt() != 0) {
            throw UnsupportedMessageFormatException("unsupported status code - expected: 0, actual: $status")
        }

        val generation = readInt()
        val timeToLive = readInt()

        skipBytes(4)

        val numberOfFields = readShort()
        val numberOfOps = readShort()

        return Header(info2, info3, generation, timeToLive, numberOfFields = numberOfFields, numberOfOps = numberOfOps)
    }

    private fun parseMessageBody(header: Header, key: Key) {
        try {
            // A delete flag short-circuits the record, so no recordStart, bins or recordEnd are
            // emitted.
            if (header.isInfo2Delete || header.isInfo2DurableDelete) {
                handler.recordDelete(key, header.isInfo2DurableDelete)
            } else {
                val meta = Metadata(header.generation, header.timeToLive, header.lastUpdateTime, header.recordExistsAction, header.generationPolicy)

                // Handler calls must come in this order; the op count passed here is the number of
                // parseBin calls, though skipped ops emit nothing.
                handler.recordStart(key, meta, header.numberOfOps.toInt())
                parseBins(header.numberOfOps.toInt())
                handler.recordEnd()
            }
        } catch (e: ContentHandlerException) {
            // Handler failures are logged with the key and rethrown as ParseException, so callers
            // see a single exception type.
            logger.error(RecordParserParseMessageBodyClosure(key, e))
            throw ParseException(e)
        }
    }

    /**
     * Each field is a 4-byte size that includes the 1-byte type that follows, hence the decrement.
     * For example, a namespace "test" arrives with size 5 and 4 bytes are read. Missing fields
     * leave namespace empty, set and user key null and the digest empty.
     */
    private fun parseAerospikeKeyFields(numFields: Short): Key {
        var namespace = ""
        var set: String? = null
        var digestBytes = ByteArray(0)
        var userKey: Value? = null

        for (i in 0 until numFields) {
            var fieldSize = readInt()
            val fieldType = FieldType.fromByte(readByte())
            fieldSize--

            when (fieldType) {
                FieldType.NAMESPACE -> namespace = readString(fieldSize)
                FieldType.SET -> set = readString(fieldSize)
                FieldType.KEY -> {
                    val particleType = readByte()
                    // The user key's particle type byte is also counted in the field size, so it
                    // is taken off before the value is read.
                    userKey = parseUserKey(particleType, --fieldSize)
                }
                FieldType.DIGEST_RIPE -> digestBytes = copyBytes(fieldSize)
                else -> {
                    // skip other key fields we're not interested in
                    logger.debug("skipping field of type {}, size {}", fieldType.type, fieldSize)
                    skipBytes(fieldSize.toLong())
                }
            }
        }
        val key = Key(namespace, set, digestBytes, userKey)
        logger.debug("parsed message fields: key={}", key)

        return key
    }

    /**
     * Integer and double keys always read 8 bytes whatever size says; string and blob keys use
     * size; any other particle type throws.
     */
    private fun parseUserKey(type: Byte, size: Int): Value = when (ParticleType.fromByte(type)) {
        ParticleType.INTEGER -> Value.from(readLong())
        ParticleType.STRING -> Value.from(readString(size))
        ParticleType.DOUBLE -> Value.from(readDouble())
        ParticleType.BLOB -> Value.from(copyBytes(size))
        else -> {
            throw ParseException(String.format("unsupported particle type for user key: %d", type))
        }
    }

    private fun parseBins(numBins: Int) {
        for (i in 0 until numBins) {
            parseBin()
        }
    }

    /**
     * The op size counts everything after its own 4 bytes, and only ops whose type byte is 2 are
     * decoded. For opSize 15 with a 3-byte name, 15 - 4 - 3 = 8 particle bytes remain after the
     * type, particle type, skipped byte and name-length bytes.
     */
    protected open fun parseBin() {
        val opSize = readInt()
        val opType = readByte()
        if (opType.toInt() != 2) {
            // skip ops of any other type
            skipBytes((opSize - 1).toLong())
            return
        }

        val partType = ParticleType.fromByte(readByte())
        readByte() // read and skip one byte
        val nameSize = readByte()
        val binName = readString(nameSize.toInt())
        val particleSize = opSize - 4 - nameSize

        parseBinValue(binName, partType, particleSize)
    }

    protected open fun parseBinValue(name: String, type: ParticleType, size: Int) {
        var particleSize = size

        when (type) {
            ParticleType.INTEGER -> {
                // Numbers are fixed-width, so any other particle size means the stream is not in
                // the expected shape and parsing stops.
                if (particleSize != 8) {
                    throw UnsupportedMessageFormatException(String.format("expected 8 bytes of data for integer bin, got %d", particleSize))
                }
                val intValue = readLong()
                handler.integerBin(name, intValue)
                logger.debug("parsed integer bin '{}' with value {}", name, intValue)
            }
            ParticleType.DOUBLE -> {
                if (particleSize != 8) {
                    throw UnsupportedMessageFormatException(String.format("expected 8 bytes of data for double bin, got %d", particleSize))
                }
                val doubleValue = readDouble()
                handler.doubleBin(name, doubleValue)
                logger.debug("parsed double bin '{}' with value {}", name, doubleValue)
            }
            ParticleType.STRING -> {
                val stringValue = readString(particleSize)
                handler.stringBin(name, stringValue)
                logger.debug("parsed string bin '{}' with value {}", name, stringValue)
            }
            ParticleType.BLOB,
            ParticleType.JAVA_BLOB,
            ParticleType.CSHARP_BLOB,
            ParticleType.PYTHON_BLOB,
            ParticleType.RUBY_BLOB,
            ParticleType.PHP_BLOB,
            ParticleType.ERLANG_BLOB,
            ParticleType.HLL -> {
                val bytesValue = readBytesToBuffer(particleSize)
                handler.blobBin(name, type, bytesValue)
                logger.debug("parsed blob bin '{}' with value {}", name, bytesValue)
            }
            ParticleType.LIST -> {
                // The slice exposes the next particleSize bytes from the current cursor as msgpack
                // input. The converter streams the list to the handler, and resetBuffer then moves
                // the parser onto the buffer the slice reports as remaining, counting what the
                // unpacker read.
                val listSlice = sliceBuffer(particleSize)
                val listUnpacker = newUnpacker(listSlice)
                val listConverter = MessagePackConverter(listUnpacker, handler)
                listConverter.parseListBin(name)
                resetBuffer(listSlice.remainingBuffer(), listUnpacker.totalReadBytes)

                logger.debug("parsed list bin '{}'", name)
            }
            ParticleType.MAP -> {
                val slice = sliceBuffer(particleSize)
                val unPacker = newUnpacker(slice)
                val mapConverter = MessagePackConverter(unPacker, handler)
                mapConverter.parseMapBin(name)
                resetBuffer(slice.remainingBuffer(), unPacker.totalReadBytes)

                logger.debug("parsed map bin '{}'", name)
            }
            ParticleType.GEOJSON -> {
                // The particle starts with a flags byte and a 2-byte cell count, followed by 8
                // bytes per cell that are read and discarded. With particleSize 50 and 2 cells, 50
                // - 3 - 16 = 31 bytes of JSON text remain.
                val flags = readByte() // read flags
                val numCells = readShort()
                particleSize -= 3
                val nskip: Int = 8 * numCells
                for (i in 0 until nskip) {
                    readByte()
                }
                particleSize -= nskip // should now be the length of the json string

                val geoJsonValue = readString(particleSize)
                handler.geoJsonBin(name, geoJsonValue)
                logger.debug("parsed GeoJson bin '{}': '{}' (flags={}, ncells={})", name, geoJsonValue, flags, numCells)
            }
            else -> {
                // skip bins with unsupported types
                skipBytes(particleSize.toLong())
                logger.warn("skipped bin '{}' of type {} and size {}", name, type, particleSize)
            }
        }
    }

    private fun newUnpacker(input: MessageBufferInput): MessageUnpacker =
            MessagePack.newDefaultUnpacker(input)

    private fun sliceBuffer(dataSize: Int): SliceBufferInput {
        checkDataSize(dataSize.toLong())
        // Shares the current chunk and offset with the slice; the parser's own cursor stays stale
        // until resetBuffer is called.
        return SliceBufferInput(inputBuffers!!, buffer, position, dataSize)
    }

    private fun checkDataSize(numBytes: Long) {
        // Also catches negative sizes that come out of subtractions such as opSize - 4 - nameSize.
        if (numBytes < 0 || numBytes > PROTO_SIZE_MAX) {
            throw ParseException("invalid data size: $numBytes")
        }
    }


    private fun resetBuffer(buffer: MessageBuffer, bytes: Long) {
        // Both the part of the old chunk before the slice and the bytes the unpacker consumed are
        // added before position restarts at 0 in the new buffer.
        consumedBytes += position
        consumedBytes += bytes
        this.buffer = buffer
        position = 0
    }

    private fun nextBuffer() {
        buffer = getNextBuffer()
        position = 0
    }

    private fun getNextBuffer(): MessageBuffer {
        val next = inputBuffers!!.next() ?: throw InsufficientBufferException()
        // The size of the chunk being left behind is added to consumedBytes here, before
        // nextBuffer replaces it, so totalReadBytes stays continuous.
        consumedBytes += buffer.size()
        return next
    }

    /**
     * Returns the live chunk when the number fits in it. Otherwise the number's bytes are gathered
     * into the 8-byte numberBuffer across chunk boundaries. For example, readInt with 1 byte left
     * copies that byte to offset 0, takes 3 bytes from the next chunk, sets position to 3 and
     * reads at 0.
     */
    private fun prepareNumberBuffer(readLength: Int): MessageBuffer {
        var len = readLength
        val cur = buffer.size() - position
        if (cur >= len) {
            nextReadPosition = position
            position += len
            return buffer
        }

        var off = 0
        if (cur > 0) {
            numberBuffer.putMessageBuffer(0, buffer, position, cur)
            len -= cur
            off += cur
        }
        while (true) {
            nextBuffer()
            val next = buffer.size()
            if (next >= len) {
                numberBuffer.putMessageBuffer(off, buffer, 0, len)
                position = len
                nextReadPosition = 0
                return numberBuffer
            } else {
                numberBuffer.putMessageBuffer(off, buffer, 0, next)
                len -= next
                off += next
            }
        }
    }

    /**
     * An empty next chunk is skipped by reading again; running out of input ends in
     * InsufficientBufferException from getNextBuffer.
     */
    private fun readByte(): Byte {
        if (buffer.size() > position) {
            return buffer.getByte(position++)
        }
        nextBuffer()
        if (buffer.size() > 0) {
            val b = buffer.getByte(0)
            position = 1
            return b
        }
        return readByte()
    }

    private fun readShort(): Short {
        val s = prepareNumberBuffer(2).getShort(nextReadPosition)
        return s
    }

    private fun readInt(): Int {
        val i = prepareNumberBuffer(4).getInt(nextReadPosition)
        return i
    }

    private fun readLong(): Long {
        val l = prepareNumberBuffer(8).getLong(nextReadPosition)
        return l
    }

    private fun readDouble(): Double {
        val d = prepareNumberBuffer(8).getDouble(nextReadPosition)
        return d
    }

    private fun readString(numBytes: Int): String {
        // Decoding goes through a fresh ByteBuffer, so strings that span chunk boundaries are
        // handled like any other.
        return decoder.decodeBytes(readBytesToBuffer(numBytes))
    }

    /**
     * Advances across as many chunks as needed, e.g. skipping 10 bytes with 4 left in the chunk
     * moves to the next chunk with position 6.
     */
    private fun skipBytes(numBytes: Long) {
        checkDataSize(numBytes)
        var len = numBytes
        while (true) {
            val cur = buffer.size() - position
            if (cur >= len) {
                position += len.toInt()
                return
            } else {
                position += cur
                len -= cur.toLong()
            }
            nextBuffer()
        }
    }

    protected fun readBytesToBuffer(numBytes: Int): ByteBuffer {
        checkDataSize(numBytes.toLong())
        val bytes = ByteBuffer.allocate(numBytes)

        while (true) {
            val bLen = bytes.remaining()
            val cur = buffer.size() - position
            if (cur >= bLen) {
                buffer.getBytes(position, bLen, bytes)
                position += bLen
                (bytes as Buffer).rewind()
                return bytes
            } else {
                buffer.getBytes(position, cur, bytes)
                position += cur
            }
            nextBuffer()
        }
    }

    private fun copyBytes(numBytes: Int): ByteArray {
        val result: ByteBuffer = readBytesToBuffer(numBytes)
        // ByteBuffer.allocate returns a heap buffer whose array has exactly numBytes bytes, so
        // array() is the full copied value.
        if (!result.hasArray()) {
            throw RuntimeException("buffer returned by readBytesToBuffer() is expected to be backed by an array - this is bug!")
        } else {
            return result.array()
        }
    }

    /**
     * Big-endian: each byte shifts the previous result left by 8, and masking with 0xFF stops
     * negative bytes from sign-extending, e.g. bytes 01 00 give 256.
     */
    private fun bytesToLong(bytes: ByteArray, offset: Int = 0, len: Int = bytes.size): Long {
        var result = 0L
        for (i in offset until offset + len) {
            result = result shl 8
            result = result or (bytes[i].toLong() and 0xFF)
        }
        return result
    }
}
