/*
 * Decodes one serialized record from a stream and reports its contents to a ContentHandler as a
 * series of callbacks. parse first reads the metadata through the inherited RecordMetadataParser.
 * It then acts on the record's operation: deletes go straight to the handler, and writes are
 * wrapped in recordStart/recordEnd with each bin decoded in between. Bins are read from the
 * inherited buffer state (buffer, position, totalReadBytes). List and map bins hand a slice of
 * that buffer to a MessagePack unpacker, then continue from the buffer the slice leaves behind.
 * The companion object checks that map keys are String, Int, Long or BigInteger, and turns such
 * keys into strings.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.aerospike.AerospikeOperation
import com.aerospike.connect.aerospike.AerospikeOperation.DELETE
import com.aerospike.connect.aerospike.AerospikeOperation.DURABLE_DELETE
import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.ParticleType
import com.aerospike.connect.data.ParticleType.BLOB
import com.aerospike.connect.data.ParticleType.BOOLEAN
import com.aerospike.connect.data.ParticleType.CSHARP_BLOB
import com.aerospike.connect.data.ParticleType.DOUBLE
import com.aerospike.connect.data.ParticleType.ERLANG_BLOB
import com.aerospike.connect.data.ParticleType.GEOJSON
import com.aerospike.connect.data.ParticleType.HLL
import com.aerospike.connect.data.ParticleType.INTEGER
import com.aerospike.connect.data.ParticleType.JAVA_BLOB
import com.aerospike.connect.data.ParticleType.LIST
import com.aerospike.connect.data.ParticleType.MAP
import com.aerospike.connect.data.ParticleType.PHP_BLOB
import com.aerospike.connect.data.ParticleType.PYTHON_BLOB
import com.aerospike.connect.data.ParticleType.RUBY_BLOB
import com.aerospike.connect.data.ParticleType.STRING
import com.aerospike.connect.handler.ContentHandler
import com.aerospike.connect.handler.ContentHandlerException
import com.google.inject.assistedinject.Assisted

import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.nio.ByteBuffer

import javax.inject.Inject

import kotlin.experimental.and

import org.msgpack.core.MessagePack
import org.msgpack.core.MessageUnpacker
import org.msgpack.core.buffer.MessageBuffer
import org.msgpack.core.buffer.MessageBufferInput

/**
 * The stream and handler are supplied per instance through Guice assisted injection; subclasses
 * may override parseBin and parseBinValue to change how bins are read.
 */
abstract class RecordParser @Inject constructor(@Assisted private var inputStream: InputStream, @Assisted protected val handler: ContentHandler) :
    RecordMetadataParser(inputStream) {

    /**
     * Steps must run in order: metadata, then body, then skipping the rest of the payload; I/O
     * errors surface as ParseException.
     */
    fun parse() {
        try {
            // parse the record metadata
            val (payloadSize, header, key) = parseRecordParsingMetadata()
            // parse the message body
            parseMessageBody(header, key)
            // skip to end
            val remaining = payloadSize - totalReadBytes
            if (remaining > 0) {
                logger.warn("remaining unread bytes in input buffer: {}", remaining)
                skipBytes(remaining)
            }
            logger.debug { "total bytes read: $totalReadBytes" }
        } catch (e: IOException) {
            throw ParseException("i/o error parsing the record stream", e)
        } finally {
            // Runs on success and failure alike; an error while closing is swallowed so it cannot
            // replace an exception already thrown.
            try {
                inputBuffers?.close()
            } catch (ignored: IOException) {}
        }
    }

    /**
     * Parses the body of this record and defers to the handler according to the record's operation.
     *
     * @param header this payload's record header
     * @param key this payload's record key
     */
    private fun parseMessageBody(header: Header, key: Key) {
        try {
            // Operations other than delete and write produce no handler calls, but parse still
            // skips their remaining bytes.
            val metadata = Metadata.from(header, key)
            when (metadata.operation) {
                DELETE, DURABLE_DELETE -> handler.recordDelete(metadata)
                AerospikeOperation.WRITE -> {
                    // call record start with the metadata for this record
                    handler.recordStart(metadata)

                    // parse the record contents
                    parseBins(metadata.nBins)

                    // call record ended back on the handler
                    handler.recordEnd()
                }
                else -> {
                    // other operations are ignored
                }
            }
        } catch (e: ContentHandlerException) {
            // If the handler fails partway through a write, recordEnd is not called; the key is
            // logged before the error is rethrown.
            logger.error(RecordParserParseMessageBodyClosure(key, e))
            throw ParseException(e)
        }
    }

    /**
     * Parses `n` number of bins
     *
     * @param numBins number of bins to parse
     */
    private fun parseBins(numBins: Int) {
        // A bin count of zero or less reads no bins.
        for (i in 0 until numBins) {
            parseBin()
        }
    }

    /**
     * Attempts to parse a bin at this current position. A bin is defined as:
     *
     * - bin size : int (4 bytes)
     * - op : byte
     * - particle type : byte
     * - has bin lut flag : byte
     * - name length : byte
     * - name : string (name length)
     * - bin lut : long (8 bytes, only present if the lut flag is set)
     * - value : value (bin size - 4 - lut size - name length)
     *
     * Bins whose op is not 2 are skipped.
     */
    protected open fun parseBin() {
        // The size covers everything after this 4-byte field: op, type, flag, name length, name,
        // optional LUT and value.
        val size = readInt()
        if (size < 1) {
            throw UnsupportedMessageFormatException(
                String.format("invalid bin size %d", size)
            )
        }
        val op = readByte()
        if (op != 2.toByte()) {
            // The op byte has already been read, so only size - 1 bytes remain to skip.
            skipBytes(size - 1)
            return
        }

        val type = ParticleType.fromByte(readByte())
        // Only the lowest bit of the flag byte marks a LUT.
        val hasBinLut = (readByte() and 0x01.toByte()) != 0.toByte()
        val nameSize = readByte()
        // The length is a signed byte, so names of 128 to 255 bytes read as negative and are
        // rejected.
        if (nameSize < 0) {
            throw UnsupportedMessageFormatException(
                String.format("invalid bin name length %d", nameSize)
            )
        }
        val name = readString(nameSize.toInt())

        if (hasBinLut) {
            readLong()
        }

        // These 4 bytes are the op, type, flag and name-length bytes, not the size field.
        val headerSize = 4
        val lutSize = if (hasBinLut) 8 else 0
        // An integer bin named "age" has size 15: 15 - 4 - 0 - 3 = 8 bytes of value, or 15 - 4 - 8
        // - 3 = 0 if a LUT is present.
        val dataSize = size - headerSize - lutSize - nameSize

        parseBinValue(name, type, dataSize)
    }

    /**
     * Attempts to parse this value as defined prer [ParticleType]
     *
     * @param name the name of the bin
     * @param type the bin type
     * @param size the size of this bin in bytes
     */
    protected open fun parseBinValue(name: String, type: ParticleType, size: Int) {
        val dataSize: Int = size
        // A negative size means the declared bin size was too small to hold its header, name and
        // LUT.
        if (dataSize < 0) {
            throw UnsupportedMessageFormatException(
                String.format("invalid data size %d for bin", dataSize)
            )
        }
        when (type) {
            BOOLEAN -> {
                // Reads a single byte; only 1 becomes true, and any other value becomes false.
                val boolValue = readByte() == 1.toByte()
                handler.booleanBin(name, boolValue)
                logger.debug { "parsed bool bin '$name' with value $boolValue" }
            }
            INTEGER -> {
                // Integers and doubles must be exactly 8 bytes, read as a long or a double.
                if (dataSize != 8) {
                    throw UnsupportedMessageFormatException(
                        String.format(
                            "expected 8 bytes of data for integer bin, got %d",
                            dataSize
                        )
                    )
                }
                val intValue = readLong()
                handler.integerBin(name, intValue)
                logger.debug { "parsed integer bin '$name' with value $intValue" }
            }
            DOUBLE -> {
                if (dataSize != 8) {
                    throw UnsupportedMessageFormatException(
                        String.format(
                            "expected 8 bytes of data for double bin, got %d",
                            dataSize
                        )
                    )
                }
                val doubleValue = readDouble()
                handler.doubleBin(name, doubleValue)
                logger.debug { "parsed double bin '$name' with value $doubleValue" }
            }
            STRING -> {
                val stringValue = readString(
                    dataSize
                )
                handler.stringBin(name, stringValue)
                logger.debug { "parsed string bin '$name' with value '$stringValue'" }
            }
            // Every blob flavour and HLL is passed on as raw bytes, and the type lets the handler
            // tell them apart.
            BLOB, JAVA_BLOB, CSHARP_BLOB, PYTHON_BLOB, RUBY_BLOB, PHP_BLOB, ERLANG_BLOB, HLL -> {
                val bytesValue: ByteBuffer = readBytesToBuffer(dataSize)
                handler.blobBin(name, type, bytesValue)
                logger.debug { "parsed blob bin '$name' with value '$bytesValue'" }
            }
            LIST -> {
                // The slice starts at the current position and spans dataSize bytes, so the
                // unpacker sees only this bin's MessagePack data.
                val listSlice = sliceBuffer(dataSize)
                val listUnpacker = newUnpacker(listSlice)
                val listConverter =
                    MessagePackConverter(listUnpacker, handler)
                listConverter.parseListBin(name)
                // After the converter finishes, parsing continues from the buffer the slice leaves
                // behind, and the byte count includes what the unpacker consumed.
                resetBuffer(
                    listSlice.remainingBuffer(),
                    listUnpacker.totalReadBytes
                )
                logger.debug { "parsed list bin '$name'" }
            }
            MAP -> {
                val slice = sliceBuffer(dataSize)
                val unPacker = newUnpacker(slice)
                val mapConverter =
                    MessagePackConverter(unPacker, handler)
                mapConverter.parseMapBin(name)
                resetBuffer(
                    slice.remainingBuffer(),
                    unPacker.totalReadBytes
                )
                logger.debug { "parsed map bin '$name'" }
            }
            GEOJSON -> {
                // The layout is a 1-byte flag, a 2-byte cell count, 8 bytes per cell, then the
                // JSON text.
                if (dataSize < 3) {
                    throw UnsupportedMessageFormatException(
                        String.format("invalid data size %d for GeoJson bin", dataSize)
                    )
                }
                val flags: Byte = readByte()
                val numCells: Short = readShort()
                var dataSize = dataSize
                dataSize -= 3
                // With dataSize 50 and 2 cells: 50 - 3 = 47, the cells take 16, and the text takes
                // 31 bytes. A negative short count gives a negative size, which is rejected.
                val headerSize = numCells * 8
                if (headerSize < 0 || headerSize > dataSize) {
                    throw UnsupportedMessageFormatException(
                        String.format("invalid cell count %d for GeoJson bin", numCells)
                    )
                }
                // Cell data is read and discarded byte by byte, since only the JSON text goes to
                // the handler.
                for (i3 in 0 until headerSize) {
                    readByte()
                }
                dataSize -= headerSize
                val geoJsonValue = readString(dataSize)
                handler.geoJsonBin(name, geoJsonValue)
                logger.debug {
                    "parsed GeoJson bin '$name': '$geoJsonValue' " +
                        "(flags=${flags}, " +
                        "ncells=${numCells})"
                }
            }
            else -> {
                // Unrecognised types are skipped by their declared size, so later bins stay
                // aligned.
                skipBytes(dataSize)
                logger.warn { "skipped bin '$name' of type $type and size $dataSize" }
            }
        }
    }

    private fun newUnpacker(input: MessageBufferInput): MessageUnpacker {
        val unpacker: MessageUnpacker = MessagePack.newDefaultUnpacker(input)
        return unpacker
    }

    private fun sliceBuffer(dataSize: Int): SliceBufferInput {
        // The slice shares the open input buffers and starts at the current position. If parsing
        // state was never set up, the `!!` assertions throw.
        return SliceBufferInput(inputBuffers!!, buffer!!, position, dataSize)
    }

    private fun resetBuffer(buffer: MessageBuffer, bytesRead: Long) {
        // The position is added to the total before it is reset to 0; otherwise the bytes consumed
        // from the old buffer would be lost from totalReadBytes.
        increaseTotalReadBytes(position.toLong())
        increaseTotalReadBytes(bytesRead)
        this.buffer = buffer
        position = 0
    }

    companion object {

        /**
         * Error text shared by both key checks.
         */
        private const val allowedTypes = "Allowed types are: String, Int, Long and BigInteger"

        /**
         * Throws on the first invalid key, and an empty map passes. Each key is viewed as nullable
         * because a null key can still arrive at runtime even though the map type declares none.
         */
        fun assertValidKeyTypes(map: Map<Any, Any>)  {
            for (keyType in map.keys) {
                val type = keyType as Any? // allow null only for handling
                if (invalidType(type)) {
                    when (type) {
                        null -> throw Exception("Key in map is null")
                        else -> throw Exception("Key type ${keyType::class} is not allowed. $allowedTypes")
                    }
                }
            }
        }

        /**
         * Null falls through to else, so it counts as invalid.
         */
        private fun invalidType(type: Any?) = when (type) {
            is String -> false
            is Int -> false
            is Long -> false
            is BigInteger -> false
            else -> true
        }
        /**
         * Strings are returned unchanged and the other allowed types get an underscore prefix, so
         * 42 becomes "_42" and -5 becomes "_-5".
         */
        fun convertToValidAvroKey(key: Any?): String {
            if (invalidType(key)) {
                val type = key?.javaClass ?: "null"
                throw Exception("Key type $type is not allowed. $allowedTypes")
            }
            return if (key is String) key else "_$key"
        }
    }
}
