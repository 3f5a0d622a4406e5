/*
 * Walks a MessagePack stream and turns each value into calls on a ContentHandler: one call per
 * scalar, and a start call carrying the element count before a list's or map's elements.
 * parseListBin and parseMapBin read a top-level container header and report it as a named bin,
 * while parseValue reads any single value. Nested lists and maps recurse through convertValue, so
 * each count given to the handler matches the number of value calls that follow. Every method
 * reads from the same unpacker in stream order, and MessagePack errors leave the public methods as
 * ParseException.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.handler.ContentHandler
import com.aerospike.connect.handler.ContentHandlerException
import com.aerospike.connect.outbound.ParticleType
import org.msgpack.core.MessageFormat
import org.msgpack.core.MessagePackException
import org.msgpack.core.MessageUnpacker
import org.slf4j.LoggerFactory

/**
 * Each method consumes exactly the bytes of what it reports, which keeps the shared unpacker
 * aligned for the next call.
 */
internal class MessagePackConverter(private val unpacker: MessageUnpacker, private val handler: ContentHandler) {

    /**
     * One decoder is reused for every string and GeoJSON payload read in parseBinString.
     */
    private val decoder = StringDecoder()

    fun parseListBin(binName: String) {
        try {
            var size = unpacker.unpackArrayHeader()
            // A leading CDT extension carries the list order and is not counted as an element.
            val type = detectListExtension()?.also { size-- }?.type ?: 0
            handler.listBin(binName, size, ListOrder.fromByte(type))
            convertList(size)
        } catch (e: MessagePackException) {
            throw ParseException(e)
        } catch (e: ContentHandlerException) {
            // Only this entry point also wraps handler failures.
            throw ParseException(e)
        }
    }

    fun parseMapBin(binName: String) {
        try {
            var size = unpacker.unpackMapHeader()
            // A leading CDT extension carries the map order and is not counted as an entry.
            val type = detectMapExtension()?.also { size-- }?.type ?: 0
            handler.mapBin(binName, size, MapOrder.fromByte(type))
            convertMap(size)
        } catch (e: MessagePackException) {
            throw ParseException(e)
        }
    }

    fun parseValue() {
        try {
            convertValue()
        } catch (e: MessagePackException) {
            throw ParseException(e)
        }
    }

    /**
     * Nested lists do not look for a CDT extension, so a leading extension element is counted in
     * size and reported through extensionValue.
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

    private fun convertMap(size: Int) {
        // Each entry is a key followed by a value, so a map of 3 entries means 6 convertValue
        // calls.
        convertValues(2 * size)
    }

    /**
     * Returns the extension after also consuming the nil value paired with it. Any other value in
     * that position throws UnsupportedMessageFormatException.
     */
    private fun detectMapExtension(): CdtExtension? {
        val ext = detectCdtExtension()
        if (ext != null && unpacker.hasNext()) {
            // The map extension key is followed by a nil value, which is skipped.
            if (unpacker.nextFormat != MessageFormat.NIL) {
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
     * Peeks at the next format without consuming it and reads a header only for an extension type.
     * Returns null at the end of input or for any other format.
     */
    private fun detectCdtExtension(): CdtExtension? {
        if (!unpacker.hasNext()) {
            return null
        }
        if (unpacker.nextFormat.valueType.isExtensionType) {
            val header = unpacker.unpackExtensionTypeHeader()
            val length = header.length
            // A non-empty payload is read and dropped so the stream stays aligned; only the type
            // byte is kept.
            if (length > 0) {
                logger.warn("Unexpected CDT extension type payload of length {}", length)
                unpacker.readPayloadAsReference(length)
            }
            return CdtExtension(header.type)
        }
        return null
    }

    private fun convertValues(count: Int) {
        for (i in 0 until count) {
            convertValue()
        }
    }

    private fun convertValue() {
        // Dispatches on the peeked format and consumes exactly one value, including all nested
        // elements of a container.
        when (val format = unpacker.nextFormat) {
            MessageFormat.NIL -> {
                unpacker.unpackNil()
                logger.debug("Unpacked nil value")
                handler.nilValue()
            }

            MessageFormat.BOOLEAN -> {
                val value = unpacker.unpackBoolean()
                logger.debug("Unpacked boolean value: {}", value)
                handler.booleanValue(value)
            }

            MessageFormat.INT8, MessageFormat.INT16, MessageFormat.INT32, MessageFormat.INT64,
            MessageFormat.UINT8, MessageFormat.UINT16, MessageFormat.UINT32,
            MessageFormat.NEGFIXINT, MessageFormat.POSFIXINT -> {
                val value = unpacker.unpackLong()
                logger.debug("Unpacked integer value: {}", value)
                handler.integerValue(value)
            }

            // UINT64 can exceed Long.MAX_VALUE (for example 2^64 - 1), so it is read as a
            // BigInteger. The other integer formats fit in a Long.
            MessageFormat.UINT64 -> {
                val value = unpacker.unpackBigInteger()
                logger.debug("Unpacked big integer value: {}", value)
                handler.integerValue(value)
            }

            MessageFormat.FLOAT32, MessageFormat.FLOAT64 -> {
                val value = unpacker.unpackDouble()
                logger.debug("Unpacked float value: {}", value)
                handler.floatValue(value)
            }

            MessageFormat.STR8, MessageFormat.STR16, MessageFormat.STR32, MessageFormat.FIXSTR -> {
                parseBinString()
            }

            MessageFormat.BIN8, MessageFormat.BIN16, MessageFormat.BIN32 -> {
                val len = unpacker.unpackRawStringHeader()
                val value = unpacker.readPayloadAsReference(len)
                logger.debug("Unpacked binary value: {}", value)
                handler.binaryValue(value.sliceAsByteBuffer())
            }

            MessageFormat.EXT8, MessageFormat.EXT16, MessageFormat.EXT32,
            MessageFormat.FIXEXT1, MessageFormat.FIXEXT2, MessageFormat.FIXEXT4,
            MessageFormat.FIXEXT8, MessageFormat.FIXEXT16 -> {
                val header = unpacker.unpackExtensionTypeHeader()
                val type = header.type
                val length = header.length
                // The payload is forwarded with the raw extension type and is not interpreted
                // here.
                val value = unpacker.readPayloadAsReference(length)
                logger.debug("Unpacked extension type {}: {}", type, value)
                handler.extensionValue(type, value.sliceAsByteBuffer())
            }

            MessageFormat.ARRAY16, MessageFormat.ARRAY32, MessageFormat.FIXARRAY -> {
                logger.debug("Unpacking list")
                convertList()
            }

            MessageFormat.MAP16, MessageFormat.MAP32, MessageFormat.FIXMAP -> {
                logger.debug("Unpacking map")
                convertMap()
            }

            else -> throw RuntimeException("unexpected MessageFormat $format")
        }
    }

    /**
     * String payloads carry a particle type prefix. For example, a header length of 6 gives one
     * type byte followed by 5 data bytes. STRING and GEOJSON are decoded to text, BLOB is passed
     * on as binary, and any other type becomes an extension value keyed by the particle type.
     */
    private fun parseBinString() {
        // The first payload byte is the particle type; the rest is the data.
        val len = unpacker.unpackRawStringHeader() - 1
        // The type byte must be read before the data so that the data reference starts after it.
        val type = unpacker.readPayload(1)[0]
        val ptype = ParticleType.fromByte(type)
        val data = unpacker.readPayloadAsReference(len)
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
                // The particle type's value is narrowed to a byte to serve as the extension type.
                handler.extensionValue(ptype.value.toByte(), data.sliceAsByteBuffer())
            }
        }
    }

    companion object {
        /**
         * A single logger is shared by all instances. Every value is logged at debug level.
         */
        private val logger = LoggerFactory.getLogger(MessagePackConverter::class.java)
    }
}
