/*
 * Decodes one replicated record from a byte stream and reports its contents to a ContentHandler as
 * events. parse reads the record metadata, then parseMessageBody acts on the operation. A write
 * produces recordStart, one event per bin and recordEnd, while a delete produces a single
 * recordDelete. parseBin checks each bin header and parseBinValue decodes the value by particle
 * type, passing list and map payloads to a MessagePack converter through a bounded slice of the
 * input buffers.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.handler.ContentHandler
import com.aerospike.connect.handler.ContentHandlerException
import com.aerospike.connect.outbound.AerospikeOperation
import com.aerospike.connect.outbound.ParticleType
import com.google.inject.assistedinject.Assisted
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import javax.inject.Inject
import org.msgpack.core.MessagePack
import org.msgpack.core.MessageUnpacker
import org.msgpack.core.buffer.MessageBuffer
import org.msgpack.core.buffer.MessageBufferInput

/**
 * Read the record.
 *
 * @property inputStream the input stream.
 */
internal abstract class RecordParser @Inject constructor(
    @Assisted private var inputStream: InputStream
) : RecordMetadataParser(inputStream) {
    /**
     * Set at the start of every parseMessageBody call and read by parseBinValue; as a lateinit it
     * throws if a bin is parsed before any body call.
     */
    private lateinit var handler: ContentHandler

    /**
     * Parse the content and fire events to the [handler].
     */
    @Throws(IOException::class, ParseException::class)
    open fun parseMessageBody(xdrRecordMetadata: XdrRecordMetadata, handler: ContentHandler) {
        this.handler = handler
        val key = xdrRecordMetadata.key

        try {
            when (xdrRecordMetadata.operation) {
                AerospikeOperation.WRITE -> {
                    handler.recordStart(xdrRecordMetadata)
                    parseBins(xdrRecordMetadata.nBins)
                    handler.recordEnd()
                }

                AerospikeOperation.DELETE, AerospikeOperation.DURABLE_DELETE -> {
                    handler.recordDelete(xdrRecordMetadata)
                }

                else -> {
                    // do nothing
                }
            }
            // Compares the declared payload size with the bytes read so far; e.g. a 120-byte
            // payload with 100 read leaves 20 to skip. Operations that read no body have their
            // whole payload skipped here.
            val remaining = xdrRecordMetadata.payloadSize - totalReadBytes
            if (remaining > 0) {
                logger.warn(
                    "remaining unread bytes in input buffer: {}",
                    remaining
                )
                skipBytes(remaining)
            }
            logger.debug { "total bytes read: $totalReadBytes" }
        } catch (e: ContentHandlerException) {
            // Rewraps handler failures with the record key, preferring the underlying cause's
            // message when there is one; other exceptions propagate unchanged.
            throw ContentHandlerException(
                "failed to process record $key: ${e.cause?.message ?: e.message}",
                e
            )
        }
    }

    /**
     * Metadata must be read first because the body parse depends on its operation, bin count and
     * payload size.
     */
    fun parse(handler: ContentHandler) {
        val xdrRecordMetadata = parseXdrRecordMetadata()
        parseMessageBody(xdrRecordMetadata, handler)
    }

    @Throws(IOException::class, ParseException::class, ContentHandlerException::class)
    private fun parseBins(numBins: Int) {
        for (i in 0 until numBins) {
            parseBin()
        }
    }

    @Throws(IOException::class, ParseException::class, ContentHandlerException::class)
    protected open fun parseBin() {
        // The size counts everything after the size field itself (op byte, header and value),
        // which is why a skipped op skips size - 1.
        val size = readInt()
        if (size < 1) {
            throw UnsupportedMessageFormatException(
                String.format("invalid bin size %d", size)
            )
        }
        val op = readByte()
        // Only op 2 bins are decoded; any other op is skipped whole so the next bin still starts
        // at the right offset.
        if (op.toInt() != 2) {
            // skip size - 1 bytes and continue
            skipBytes(size - 1)
            return
        }
        val type = ParticleType.fromByte(readByte())
        val flags = readByte()
        // Bit 0 of the flags marks an 8-byte last-update time after the name.
        val hasBinLut = ((flags.toInt() and 1) != 0)
        val nameSize = readByte()
        // Byte is signed, so a name length above 127 reads as negative and is rejected here.
        if (nameSize < 0) {
            throw UnsupportedMessageFormatException(
                String.format("invalid bin name size %d", nameSize.toInt())
            )
        }
        val name = readString(nameSize.toInt())

        if (hasBinLut) {
            // Read only to move past it; the value is not used.
            readLong()
        }

        // 4 -> 1 byte op + 1 byte type + 1 byte flags + 1 byte namesize
        // 8 -> 8 bytes last_update_time
        val fsize = (4 + (if (hasBinLut) 8 else 0) + nameSize)
        // Example: a 5-byte name with the time field gives a header of 4 + 8 + 5 = 17, so a bin
        // size of 30 leaves 13 bytes of value.
        val dataSize = size - fsize
        if (dataSize < 0) {
            throw UnsupportedMessageFormatException(
                String.format(
                    "bin size %d is smaller than bin header size %d",
                    size,
                    fsize
                )
            )
        }
        parseBinValue(name, type, dataSize)
    }

    @Throws(IOException::class, ParseException::class, ContentHandlerException::class)
    protected open fun parseBinValue(name: String, type: ParticleType, size: Int) {
        var dataSize = size
        when (type) {
            ParticleType.BOOLEAN -> {
                // Reads one byte whatever dataSize says; only the value 1 counts as true.
                val fvalue = readByte().toInt() == 1
                handler.booleanBin(name, fvalue)
                logger.debug {
                    "parsed bool bin '$name' with value $fvalue"
                }
            }
            ParticleType.INTEGER -> {
                if (dataSize != 8) {
                    throw UnsupportedMessageFormatException(
                        String.format(
                            "expected 8 bytes of data for integer bin, got %d",
                            dataSize
                        )
                    )
                }
                val value = readLong()
                handler.integerBin(name, value)
                logger.debug {
                    "parsed integer bin '$name' with value $value"
                }
            }
            ParticleType.DOUBLE -> {
                if (dataSize != 8) {
                    throw UnsupportedMessageFormatException(
                        String.format(
                            "expected 8 bytes of data for double bin, got %d",
                            dataSize
                        )
                    )
                }
                val value = readDouble()
                handler.doubleBin(name, value)
                logger.debug {
                    "parsed double bin '$name' with value $value"
                }
            }
            ParticleType.STRING -> {
                val strval = readString(dataSize)
                handler.stringBin(name, strval)
                logger.debug {
                    "parsed string bin '$name' with value '$strval'"
                }
            }
            ParticleType.BLOB,
            ParticleType.JAVA_BLOB,
            ParticleType.CSHARP_BLOB,
            ParticleType.PYTHON_BLOB,
            ParticleType.RUBY_BLOB,
            ParticleType.PHP_BLOB,
            ParticleType.ERLANG_BLOB,
            ParticleType.HLL -> {
                val bytesVal = readBytesToBuffer(dataSize)
                handler.blobBin(name, type, bytesVal)
                logger.debug {
                    "parsed blob bin '$name' with value '$bytesVal'"
                }
            }
            ParticleType.LIST -> {
                // The slice limits the unpacker to this bin's dataSize bytes, starting at the
                // current position and running into later buffers if needed. Afterwards the parser
                // resumes from what is left of the last buffer the unpacker used.
                val listSlice = sliceBuffer(dataSize)
                val listUnpacker = newUnpacker(listSlice)
                val listConverter = MessagePackConverter(listUnpacker, handler)
                listConverter.parseListBin(name)
                resetBuffer(listSlice.remainingBuffer(), listUnpacker.totalReadBytes)
                logger.debug {
                    "parsed list bin '$name'"
                }
            }
            ParticleType.MAP -> {
                // Same slice-and-resume steps as the list branch, with the converter reading a
                // map.
                val slice = sliceBuffer(dataSize)
                val unPacker = newUnpacker(slice)
                val mapConverter = MessagePackConverter(unPacker, handler)
                mapConverter.parseMapBin(name)
                resetBuffer(slice.remainingBuffer(), unPacker.totalReadBytes)
                logger.debug {
                    "parsed map bin '$name'"
                }
            }
            ParticleType.GEOJSON -> {
                if (dataSize < 3) {
                    throw UnsupportedMessageFormatException(
                        String.format(
                            "expected at least 3 bytes of data for GeoJson bin, got %d",
                            dataSize
                        )
                    )
                }
                val flags = readByte()
                // A 1-byte flag and a 2-byte cell count are followed by ncells 8-byte cell ids,
                // then the JSON text; e.g. 40 data bytes with 2 cells leave 40 - 3 - 16 = 21 bytes
                // of text.
                val ncells = readShort()
                dataSize -= 3
                // skip s2 cell ids which are 8 bytes each
                val geoSize = (ncells * 8).toInt()
                // A negative count, or cell ids longer than the rest of the data, would read past
                // the bin, so both are rejected.
                if (ncells < 0 || geoSize > dataSize) {
                    throw UnsupportedMessageFormatException(
                        String.format(
                            "invalid cell count %d for GeoJson bin with %d bytes of data",
                            ncells.toInt(),
                            dataSize
                        )
                    )
                }
                repeat(geoSize) { readByte() }
                dataSize -= geoSize
                val strval = readString(dataSize)
                handler.geoJsonBin(name, strval)
                logger.debug {
                    "parsed GeoJson bin '$name': '$strval'" +
                        " (flags=$flags, ncells=$ncells)"
                }
            }
            else -> {
                // Unknown types are skipped by size so later bins stay aligned.
                skipBytes(dataSize)
                logger.warn {
                    "skipped bin '$name' of type $type and size $dataSize"
                }
            }
        }
    }

    private fun newUnpacker(input: MessageBufferInput): MessageUnpacker {
        return MessagePack.newDefaultUnpacker(input)
    }

    private fun sliceBuffer(dataSize: Int): SliceBufferInput {
        // Both inputBuffers and buffer must be non-null here, otherwise the !! throws.
        return SliceBufferInput(inputBuffers!!, buffer!!, position, dataSize)
    }

    private fun resetBuffer(buffer: MessageBuffer?, bytesRead: Long) {
        // Both counts are added before position is reset to 0. position holds the bytes consumed
        // in the old buffer before the slice began, and bytesRead covers what the unpacker took.
        // The returned tail then becomes the current buffer.
        increaseTotalReadBytes(position.toLong())
        increaseTotalReadBytes(bytesRead)
        this.buffer = buffer
        this.position = 0
    }

    companion object {
        private const val allowedTypes = "Allowed types are: String, Int, Long and BigInteger"

        /**
         * Throws on the first key that is null or not a String, Int, Long or BigInteger; a null
         * key gets its own message.
         */
        fun assertValidKeyTypes(map: Map<Any?, Any?>) {
            map.keys.forEach {
                if (invalidType(it)) {
                    if(it == null) {
                        throw Exception("Key in map is null")
                    }
                    throw Exception("Key type ${it::class} is not allowed. $allowedTypes")
                }
            }
        }

        private fun invalidType(type: Any?) = type !is String &&
            type !is Int &&
            type !is Long &&
            type !is BigInteger

        fun convertToValidAvroKey(key: Any?): String {
            if (invalidType(key)) {
                val type = key?.javaClass ?: "null"
                throw Exception("Key type $type is not allowed. $allowedTypes")
            }
            // Strings pass through unchanged and other allowed keys get an underscore prefix, e.g.
            // 42 becomes _42.
            return (key as? String) ?: "_$key"
        }
    }
}
