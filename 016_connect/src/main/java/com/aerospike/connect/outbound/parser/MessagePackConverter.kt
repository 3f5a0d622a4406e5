/*
 * Walks MessagePack-encoded bin values with a MessageUnpacker and reports each element to a
 * ContentHandler as a stream of events, recursing into nested lists and maps. The entry points
 * start at a list bin, a map bin or a single value, and each descends through convertValue, which
 * dispatches on the next format. A list or map may open with a CDT extension giving its order; it
 * is consumed and left out of the size given to the handler. Strings carry a leading particle-type
 * byte that picks the handler call. MessagePack errors are rethrown as ParseException.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.ParticleType
import com.aerospike.connect.handler.ContentHandler
import com.aerospike.connect.handler.ContentHandlerException

import org.msgpack.core.MessageFormat
import org.msgpack.core.MessagePackException
import org.msgpack.core.MessageUnpacker
import org.msgpack.value.ValueType
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MessagePackConverter(
    private val unpacker: MessageUnpacker,
    private val handler: ContentHandler
) {
    /**
     * One decoder is reused for every STRING and GEOJSON payload this converter reads.
     */
    private val decoder = StringDecoder()

    fun parseListBin(binName: String) {
        try {
            var size = unpacker.unpackArrayHeader()
            val listExt = detectListExtension()
            // An array header of 3 whose first element is an extension reports size 2 and converts
            // only the 2 remaining elements.
            if (listExt != null) {
                --size
            }
            // Without an extension the order byte is 0.
            val order: Byte = listExt?.type ?: 0
            handler.listBin(binName, size, ListOrder.fromByte(order))
            convertList(size)
        } catch (ex: MessagePackException) {
            throw ParseException(ex)
        } catch (ex: ContentHandlerException) {
            throw ParseException(ex)
        }
    }

    fun parseMapBin(binName: String) {
        try {
            var size = unpacker.unpackMapHeader()
            val mapExt = detectMapExtension()
            // The map extension is followed by a nil value that detectMapExtension skips, so the
            // pair counts as one entry: a header of 4 gives size 3.
            if (mapExt != null) {
                --size
            }
            val order: Byte = mapExt?.type ?: 0
            handler.mapBin(binName, size, MapOrder.fromByte(order))
            convertMap(size)
        } catch (ex: MessagePackException) {
            throw ParseException(ex)
        }
    }

    /**
     * Converts exactly one value at the current position, which may be a whole nested list or map.
     */
    fun parseValue() {
        try {
            convertValue()
        } catch (ex: MessagePackException) {
            throw ParseException(ex)
        }
    }

    /**
     * Nested lists report their size through listValueStart and, unlike list bins, are not checked
     * for an order extension.
     */
    private fun convertList() {
        val size = unpacker.unpackArrayHeader()
        handler.listValueStart(size)
        convertList(size)
    }

    private fun convertList(size: Int) {
        convertValues(size)
    }

    private fun convertMap() {
        var size = unpacker.unpackMapHeader()
        // A leading CDT extension carries the map order and is not counted as an entry.
        if (size > 0) detectMapExtension()?.also { size-- }
        handler.mapValueStart(size)
        convertMap(size)
    }

    /**
     * Each entry is a key then a value, so size 3 converts 6 values in alternating key, value
     * order.
     */
    private fun convertMap(size: Int) {
        convertValues(size * 2)
    }

    /**
     * Consumes the extension and the value paired with it as a map key; that value must be nil,
     * and anything else is rejected.
     */
    private fun detectMapExtension(): CdtExtension? {
        val ext = detectCdtExtension() ?: return null
        if (unpacker.hasNext()) {
            if (unpacker.getNextFormat() != MessageFormat.NIL) {
                throw UnsupportedMessageFormatException("unexpected value after CDT Map extension type")
            }
            unpacker.skipValue()
        }
        return ext
    }

    private fun detectListExtension(): CdtExtension? {
        return detectCdtExtension()
    }

    /**
     * Only the format is peeked first, so when the next value is not an extension nothing is
     * consumed and it stays for convertValues.
     */
    private fun detectCdtExtension(): CdtExtension? {
        if (!unpacker.hasNext()) {
            return null
        }
        val format: MessageFormat = unpacker.getNextFormat()
        val type: ValueType = format.valueType
        if (!type.isExtensionType) {
            return null
        }
        val header = unpacker.unpackExtensionTypeHeader()
        val length = header.length
        // Any payload is read and dropped to keep the unpacker at the next value; only the
        // extension type byte is kept.
        if (length > 0) {
            logger.warn("Unexpected CDT extension type payload of length {}", length)
            unpacker.readPayloadAsReference(length)
        }
        return CdtExtension(header.type)
    }

    private fun convertValues(count: Int) {
        for (i in 0 until count) {
            convertValue()
        }
    }

    /**
     * Peeks the format, reads the value with the matching unpack call and forwards it to one
     * handler method; arrays and maps recurse through convertList and convertMap.
     */
    private fun convertValue() {
        val format = unpacker.getNextFormat()
        when (format) {
            MessageFormat.POSFIXINT, MessageFormat.NEGFIXINT -> {
                val longValue = unpacker.unpackLong()
                logger.debug("Unpacked integer value: {}", longValue)
                handler.integerValue(longValue)
            }

            MessageFormat.UINT8, MessageFormat.UINT16, MessageFormat.UINT32 -> {
                val longValue = unpacker.unpackLong()
                logger.debug("Unpacked integer value: {}", longValue)
                handler.integerValue(longValue)
            }

            // UINT64 can exceed Long.MAX_VALUE, e.g. 2^64 - 1, so it is read as a BigInteger;
            // every narrower integer format fits in a Long.
            MessageFormat.UINT64 -> {
                val bigInt = unpacker.unpackBigInteger()
                logger.debug("Unpacked big integer value: {}", bigInt)
                handler.integerValue(bigInt)
            }

            MessageFormat.INT8, MessageFormat.INT16, MessageFormat.INT32, MessageFormat.INT64 -> {
                val longValue = unpacker.unpackLong()
                logger.debug("Unpacked integer value: {}", longValue)
                handler.integerValue(longValue)
            }

            MessageFormat.FLOAT32, MessageFormat.FLOAT64 -> {
                val decimal = unpacker.unpackDouble()
                logger.debug("Unpacked float value: {}", decimal)
                handler.floatValue(decimal)
            }

            // Strings go to parseBinString because their first byte is a particle type, not text.
            MessageFormat.FIXSTR, MessageFormat.STR8, MessageFormat.STR16, MessageFormat.STR32 -> parseBinString()
            MessageFormat.BIN8, MessageFormat.BIN16, MessageFormat.BIN32 -> {
                run {
                    // BIN formats share the raw length header read used for strings; the handler
                    // gets the payload as a ByteBuffer.
                    val binLen = unpacker.unpackRawStringHeader()
                    val buffer = unpacker.readPayloadAsReference(binLen)
                    logger.debug("Unpacked binary value: {}", buffer)
                    handler.binaryValue(buffer.sliceAsByteBuffer())
                }
            }

            // Extensions found as ordinary values are passed on with their type byte and payload,
            // not treated as an order marker.
            MessageFormat.EXT8, MessageFormat.EXT16, MessageFormat.EXT32, MessageFormat.FIXEXT1, MessageFormat.FIXEXT2, MessageFormat.FIXEXT4, MessageFormat.FIXEXT8, MessageFormat.FIXEXT16-> {
                val header = unpacker.unpackExtensionTypeHeader()
                val type = header.type
                val length = header.length
                val buffer = unpacker.readPayloadAsReference(length)
                logger.debug("Unpacked extension type {}: {}", type, buffer)
                handler.extensionValue(type, buffer.sliceAsByteBuffer())
            }

            MessageFormat.BOOLEAN -> {
                val bool = unpacker.unpackBoolean()
                logger.debug("Unpacked boolean value: {}", bool)
                handler.booleanValue(bool)
            }

            MessageFormat.NIL -> {
                unpacker.unpackNil()
                logger.debug("Unpacked nil value")
                handler.nilValue()
            }

            MessageFormat.FIXARRAY, MessageFormat.ARRAY16, MessageFormat.ARRAY32 -> {
                logger.debug("Unpacking list")
                convertList()
            }

            MessageFormat.FIXMAP, MessageFormat.MAP16, MessageFormat.MAP32 -> {
                logger.debug("Unpacking map")
                convertMap()
            }

            else -> throw RuntimeException("unexpected MessageFormat $format")
        }
    }

    private fun parseBinString() {
        // The first payload byte holds the particle type, the rest is the value.
        val len = unpacker.unpackRawStringHeader() - 1
        val type = unpacker.readPayload(1)[0]
        val ptype = ParticleType.fromByte(type)
        val data = unpacker.readPayloadAsReference(len)
        // Types other than STRING, GEOJSON and BLOB go to extensionValue, with the particle type
        // byte used as the extension type.
        when (ptype) {
            ParticleType.STRING -> {
                val str = decoder.decodeBytes(data)
                logger.debug("Unpacked string value: \"{}\"", str)
                handler.stringValue(str)
            }

            ParticleType.GEOJSON -> {
                val json = decoder.decodeBytes(data)
                logger.debug("Unpacked geojson value: \"{}\"", json)
                handler.geoJsonValue(json)
            }

            ParticleType.BLOB -> {
                logger.debug("Unpacked binary blob value: \"{}\"", data)
                handler.binaryValue(data.sliceAsByteBuffer())
            }

            else -> {
                logger.debug("Unpacked binary value of type {}: {}", ptype, data)
                handler.extensionValue(ptype.asByte(), data.sliceAsByteBuffer())
            }
        }
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(MessagePackConverter::class.java)
    }
}
