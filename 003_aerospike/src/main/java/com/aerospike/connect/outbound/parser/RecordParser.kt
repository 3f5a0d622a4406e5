/*
 * Decodes one XDR record from a byte stream and pushes its contents into a ContentHandler as
 * events. parse reads the record metadata through the inherited parser, and then parseMessageBody
 * acts on the operation. A write emits recordStart, one event per bin and then recordEnd, while a
 * delete emits a single recordDelete. Each bin header is checked against its declared size before
 * parseBinValue reads the value by particle type. List and map bytes go to a MessagePack unpacker
 * that reads from a slice of the shared read buffer. The companion holds the key checks used to
 * turn map keys into strings.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.handler.ContentHandler
import com.aerospike.connect.handler.ContentHandlerException
import com.aerospike.connect.outbound.AerospikeOperation
import com.aerospike.connect.outbound.ParticleType
import com.google.inject.assistedinject.Assisted
import jakarta.inject.Inject
import java.io.InputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import org.msgpack.core.MessagePack
import org.msgpack.core.MessageUnpacker
import org.msgpack.core.buffer.MessageBuffer
import org.msgpack.core.buffer.MessageBufferInput

/**
 * Parses records from an input stream.
 * The record is parsed from Java std InputStream.
 *
 * @param inputStream The input stream to read from.
 */
abstract class RecordParser @Inject constructor(@Assisted private var inputStream: InputStream) :
    RecordMetadataParser(inputStream) {

    /**
     * Set at the start of each parseMessageBody call, and parseBin and parseBinValue depend on it,
     * so calling them before any parseMessageBody fails with Kotlin's uninitialized-property
     * error.
     */
    private lateinit var handler: ContentHandler

    open fun parseMessageBody(xdrRecordMetadata: XdrRecordMetadata, handler: ContentHandler) {
        this.handler = handler
        val key = xdrRecordMetadata.key

        try {
            // Operations other than the three listed emit no handler event, and their payload is
            // skipped by the check below.
            when (xdrRecordMetadata.operation) {
                AerospikeOperation.WRITE -> {
                    handler.recordStart(xdrRecordMetadata)
                    parseBins(xdrRecordMetadata.nBins)
                    handler.recordEnd()
                }

                AerospikeOperation.DELETE, AerospikeOperation.DURABLE_DELETE -> {
                    handler.recordDelete(xdrRecordMetadata)
                }
            }
            // payloadSize bounds the record, so any bytes the bins did not consume are skipped,
            // leaving the stream at the end of this record's payload.
            val remainingBytes = xdrRecordMetadata.payloadSize - getTotalReadBytes()
            if (remainingBytes > 0) {
                logger.warn("remaining unread bytes in input buffer: {}", remainingBytes)
                skipBytes(remainingBytes)
            }
            logger.trace { "total bytes read: ${getTotalReadBytes()}" }
        } catch (e: ContentHandlerException) {
            // Rewraps handler failures with the record key, preferring the cause's message so the
            // text names the underlying problem.
            throw ContentHandlerException("failed to process record $key: ${e.cause?.message ?: e.message}", e)
        }
    }

    /**
     * Metadata must be read first because it supplies the operation, bin count and payload size
     * that the body parse relies on.
     */
    fun parse(handler: ContentHandler) {
        val xdrRecordMetadata = parseXdrRecordMetadata()
        parseMessageBody(xdrRecordMetadata, handler)
    }

    private fun parseBins(numBins: Int) {
        for (i in 0 until numBins) {
            parseBin()
        }
    }

    protected open fun parseBin() {
        // size counts everything after this int: op, type, flags, name length, name, an optional
        // 8-byte field and the value.
        val size = readInt()
        if (size < 1) {
            throw UnsupportedMessageFormatException(
                String.format("invalid bin size %d", size)
            )
        }
        val op = readByte()
        // Only op 2 is decoded; any other op skips size minus the one op byte already read, so the
        // next bin starts aligned.
        if (op.toInt() != 2) {
            // not parsing UDF commands for now
            skipBytes(size - 1L)
            return
        }
        val type = ParticleType.fromByte(readByte())
        val flags = readByte().toInt()
        // Bit 0 of flags signals an extra 8-byte field after the name.
        val hasBinLut = flags and 0x01 != 0
        val nameLength: Byte =
            readByte() // 1 byte
        // nameLength is a signed byte, so lengths above 127 read as negative and are rejected
        // here.
        if (nameLength < 0) {
            throw UnsupportedMessageFormatException(
                String.format("invalid bin name length %d", nameLength.toInt())
            )
        }

        val name = readString(nameLength.toInt())
        if (hasBinLut) {
            readLong() /// not entirely sure what this is
        }

        // op, particle type, flags and name length bytes
        val headerSize = 4
        val binLutLength = if (hasBinLut) 8 else 0
        // For example, size 20 with no lut field and name length 5 gives 20 - 4 - 0 - 5 = 11 value
        // bytes.
        val valueLength = size - headerSize - binLutLength - nameLength
        if (valueLength < 0) {
            throw UnsupportedMessageFormatException(
                String.format("invalid bin value length %d for bin '%s'", valueLength, name)
            )
        }
        // type is non-null asserted, so a particle byte that ParticleType.fromByte returns null
        // for throws NullPointerException here.
        parseBinValue(name, type!!, valueLength)
    }

    protected open fun parseBinValue(name: String, type: ParticleType, size: Int) {
        var size = size
        if (size < 0) {
            throw UnsupportedMessageFormatException(
                String.format("invalid bin value length %d for bin '%s'", size, name)
            )
        }
        when (type) {
            ParticleType.BOOLEAN -> {
                // Only a byte equal to 1 reads as true; any other value, including other nonzero
                // bytes, is false.
                val value = readByte() == 1.toByte()
                handler.booleanBin(name, value)
                logger.trace { "parsed bool bin '$name' with value $value" }
            }


            ParticleType.INTEGER -> {
                // Integers and doubles must be exactly 8 bytes, and other sizes throw before
                // anything is read.
                if (size != 8) {
                    throw UnsupportedMessageFormatException(
                        String.format(
                            "expected 8 bytes of data for integer bin, got %d",
                            size
                        )
                    )
                }
                val value = readLong()
                handler.integerBin(name, value)
                logger.trace { "parsed integer bin '$name' with value $value" }
            }


            ParticleType.DOUBLE -> {
                if (size != 8) {
                    throw UnsupportedMessageFormatException(
                        String.format(
                            "expected 8 bytes of data for double bin, got %d",
                            size
                        )
                    )
                }
                val value = readDouble()
                handler.doubleBin(name, value)
                logger.trace { "parsed double bin '$name' with value $value" }
            }


            ParticleType.STRING -> {
                val value = readString(size)
                handler.stringBin(name, value)
                logger.trace { "parsed string bin '$name' with value '$value'" }
            }


            ParticleType.BLOB, ParticleType.JAVA_BLOB, ParticleType.CSHARP_BLOB, ParticleType.PYTHON_BLOB, ParticleType.RUBY_BLOB, ParticleType.PHP_BLOB, ParticleType.ERLANG_BLOB, ParticleType.HLL -> {
                // All blob-like particle types, HLL included, go to blobBin as raw bytes, tagged
                // with their type so the handler can tell them apart.
                val value = readBytesToBuffer(size)
                handler.blobBin(name, type, value)
                logger.trace { "parsed blob bin '$name' with value '$value'" }
            }


            ParticleType.LIST -> {
                // need to instantiate the unpacker with new input buffer
                val inputSlice = sliceBuffer(size)
                val unpacker = newUnpacker(inputSlice)
                val mpConverter = MessagePackConverter(unpacker, handler)
                mpConverter.parseListBin(name)
                // Reading resumes from whatever the slice leaves unread, and the unpacker's byte
                // count is added so getTotalReadBytes still matches what the bin consumed.
                resetBuffer(inputSlice.remainingBuffer(), unpacker.totalReadBytes)
                logger.trace { "parsed list bin '$name'" }
            }


            ParticleType.MAP -> {
                val inputSlice = sliceBuffer(size)
                val unpacker = newUnpacker(inputSlice)
                val mpConverter = MessagePackConverter(unpacker, handler)
                // Same slice, unpack and resume sequence as for lists, with the converter emitting
                // map events instead.
                mpConverter.parseMapBin(name)
                resetBuffer(inputSlice.remainingBuffer(), unpacker.totalReadBytes)
                logger.trace { "parsed map bin '$name'" }
            }


            ParticleType.GEOJSON -> {
                // The value starts with one flags byte and a two-byte cell count, hence the 3-byte
                // minimum.
                if (size < 3) {
                    throw UnsupportedMessageFormatException(
                        String.format("expected at least 3 bytes of data for GeoJson bin, got %d", size)
                    )
                }
                val flags = readByte()
                val ncells = readShort()
                //we just skip the actual cell ids for now
                size -= 3
                // Example: size 43 with ncells 2 leaves 40 bytes after the header, skips 16 cell
                // bytes and reads the last 24 as GeoJSON text.
                val cellBytes = ncells * 8
                // ncells is a signed short, so negative counts are rejected, as are counts whose
                // cells would run past the value.
                if (ncells < 0 || cellBytes > size) {
                    throw UnsupportedMessageFormatException(
                        String.format("invalid cell count %d for GeoJson bin of %d bytes", ncells.toInt(), size)
                    )
                }
                for (i in 0 until cellBytes) {
                    readByte()
                }
                size -= cellBytes
                val geoJson = readString(size)
                handler.geoJsonBin(name, geoJson)
                logger.trace { "parsed GeoJson bin '$name': '$geoJson' (flags=$flags, ncells=$ncells)" }
            }


            else -> {
                // Unknown particle types are skipped whole so that later bins still parse.
                skipBytes(size.toLong())
                logger.warn { "skipped bin '$name' of type $type and size $size" }
            }
        }
    }

    private fun newUnpacker(input: MessageBufferInput): MessageUnpacker {
        return MessagePack.newDefaultUnpacker(input)
    }

    private fun sliceBuffer(size: Int): SliceBufferInput {
        // The slice starts at the current position and covers size bytes; inputBuffers and buffer
        // are non-null asserted, so slicing before the inherited parser has filled them throws.
        return SliceBufferInput(inputBuffers!!, buffer!!, position, size)
    }

    private fun resetBuffer(buffer: MessageBuffer?, totalReadBytes: Long) {
        // Count the bytes consumed up to the current position and by the slice,
        // then continue reading from the remaining buffer.
        this.increaseTotalReadBytes(position.toLong())
        this.increaseTotalReadBytes(totalReadBytes)
        // position is reset because it now indexes the new buffer, not the old one.
        this.buffer = buffer
        this.position = 0
    }


    companion object {
        /**
         * Checks that every key of the map is of an allowed type.
         */
        fun assertValidKeyTypes(map: Map<Any?, Any?>) {
            // Throws on the first invalid key, and null keys get their own message.
            for (key in map.keys) {
                if (invalidType(key)) {
                    when (key) {
                        null -> throw Exception("Key in map is null")
                        else -> throw Exception("Key type ${key::class} is not allowed. $allowedTypes")
                    }
                }
            }
        }


        /**
         * Checks that the key is of an allowed type and converts it to a string. Keys that aren't strings
         * are prefixed with an underscore.
         */
        fun convertToValidAvroKey(key: Any?): String {
            // Applies the same type rule as assertValidKeyTypes, so a null key always throws here.
            if (invalidType(key)) {
                val keyType = key?.javaClass ?: "null"
                throw Exception("Key type $keyType is not allowed. $allowedTypes")
            }

            // String keys pass through unchanged, while other allowed keys get an underscore
            // prefix: 42 becomes "_42" and "abc" stays "abc".
            return if (key is String) {
                key
            } else {
                "_$key"
            }
        }

        private fun invalidType(type: Any?): Boolean {
            // Only String, BigInteger, Int and Long pass, and null fails every is check.
            return type !is String && type !is BigInteger && type !is Int && type !is Long
        }

        private const val allowedTypes = "Allowed types are: String, Int, Long and BigInteger"
    }
}
