/*
 * Reads a MessagePack stream from the unpacker and reports each decoded value to the content
 * handler as a sequence of callbacks. parseListBin and parseMapBin read a collection header for a
 * named bin, strip an optional leading CDT extension that carries the list or map order, and then
 * stream every element, while parseValue streams a single value of any kind. Nested lists and maps
 * recurse through convertValue, which dispatches on the next format and calls back into
 * convertList or convertMap. All methods share the unpacker's read position, and the public entry
 * points turn MessagePackException into ParseException.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.handler.ContentHandler
import com.aerospike.connect.handler.ContentHandlerException
import com.aerospike.connect.logging.KLogger
import com.aerospike.connect.outbound.ParticleType
import java.io.IOException
import org.msgpack.core.MessageFormat
import org.msgpack.core.MessagePackException
import org.msgpack.core.MessageUnpacker

class MessagePackConverter(
    private val unPacker: MessageUnpacker,
    private val handler: ContentHandler
) {
    /**
     * One decoder is reused for every STRING and GEOJSON payload this converter reads.
     */
    private val decoder = StringDecoder()

    // pre-condition: unPacker has unread data
    @Throws(IOException::class, ParseException::class, ContentHandlerException::class)
    fun parseListBin(binName: String) {
        try {
            // The order comes from the CDT extension when present, and the size excludes that
            // marker, so the element loop reads the right number of values.
            val sizeAndOrder = parseListSizeAndOrder()
            val binSize = sizeAndOrder.first
            val binOrder = sizeAndOrder.second

            handler.listBin(binName, binSize, ListOrder.fromByte(binOrder))
            convertList(binSize)
        } catch (mpe: MessagePackException) {
            throw ParseException(mpe)
        }
    }

    // pre-condition: unPacker has unread data
    private fun parseListSizeAndOrder(): Pair<Int, Byte> {
        // The array header counts the order marker as an element, so one is subtracted when it is
        // found. For example, a header of 4 whose first element is an extension of type 1 gives
        // (3, 1); with no extension the same header gives (4, 0).
        var size = unPacker.unpackArrayHeader()
        val listExtension = detectListExtension()
        if (listExtension != null) {
            size -= 1
        }
        val order: Byte = if (listExtension != null) {
            listExtension.type
        } else {
            0 // no extension present, default order value
        }
        return Pair(size, order)
    }

    // pre-condition: unPacker has unread data
    @Throws(IOException::class, ParseException::class, ContentHandlerException::class)
    fun parseMapBin(binName: String) {
        try {
            val sizeAndOrder = parseMapSizeAndOrder()
            val binSize = sizeAndOrder.first
            val binOrder = sizeAndOrder.second

            handler.mapBin(binName, binSize, MapOrder.fromByte(binOrder))
            convertMap(binSize)
        } catch (mpe: MessagePackException) {
            throw ParseException(mpe)
        }
    }

    // pre-condition: unPacker has unread data
    private fun parseMapSizeAndOrder(): Pair<Int, Byte> {
        // A map header counts the marker as one key/value pair, and detectMapExtension consumes
        // both its key and its nil value. A header of 3 with the marker leaves 2 entries, which
        // convertMap reads as 4 values.
        var size = unPacker.unpackMapHeader()
        val mapExtension = detectMapExtension()
        if (mapExtension != null) {
            size -= 1
        }
        val order: Byte = if (mapExtension != null) {
            mapExtension.type
        } else {
            0 // no extension present, default order value
        }
        return Pair(size, order)
    }

    // prerequisite: parser has not gotten any data
    @Throws(IOException::class, ParseException::class, ContentHandlerException::class)
    fun parseValue() {
        try {
            // Nested lists and maps are read in full by the recursion, so one call consumes one
            // complete top-level value.
            convertValue()
        } catch (mpe: MessagePackException) {
            throw ParseException(mpe)
        }
    }

    @Throws(IOException::class, ParseException::class, ContentHandlerException::class)
    private fun convertList() {
        // The order is parsed here to consume the marker and correct the size; the handler
        // receives only the count.
        val listSizeAndOrder = parseListSizeAndOrder()
        val listSize = listSizeAndOrder.first

        // listOrder ignored which we should convey back to server when present.

        handler.listValueStart(listSize)
        convertList(listSize)
    }

    @Throws(IOException::class, ParseException::class, ContentHandlerException::class)
    private fun convertList(listSize: Int) {
        convertValues(listSize)
    }

    @Throws(IOException::class, ParseException::class, ContentHandlerException::class)
    private fun convertMap() {
        val mapSizeAndOrder = parseMapSizeAndOrder()
        val mapSize = mapSizeAndOrder.first

        // mapOrder ignored which we should convey back to server when present.

        handler.mapValueStart(mapSize)
        convertMap(mapSize)
    }

    @Throws(IOException::class, ParseException::class, ContentHandlerException::class)
    private fun convertMap(mapSize: Int) {
        // Each map entry is a key followed by its value, both read through convertValue, so the
        // handler sees keys and values alternating.
        convertValues(2 * mapSize)
    }

    @Throws(IOException::class, UnsupportedMessageFormatException::class)
    private fun detectMapExtension(): CdtExtension? {
        // Only an extension-typed next value counts as the marker; any other first element is left
        // unread for the normal element loop.
        val cdtExt = detectCdtExtension() ?: return null

        // However, if next value exists, it should be the special wildcard value
        if (unPacker.hasNext()) {
            val mf = unPacker.nextFormat
            if (mf != MessageFormat.NIL) {
                throw UnsupportedMessageFormatException("unexpected value after CDT Map extension type")
            }
            unPacker.skipValue()
        }
        return cdtExt
    }

    @Throws(IOException::class)
    private fun detectListExtension(): CdtExtension? {
        return detectCdtExtension()
    }

    @Throws(IOException::class)
    private fun detectCdtExtension(): CdtExtension? {
        // At the end of the input there is no marker to read.
        if (!unPacker.hasNext()) return null
        val mf = unPacker.nextFormat
        val vt = mf.valueType
        if (!vt.isExtensionType) return null
        val extHeader = unPacker.unpackExtensionTypeHeader()
        val payloadLength = extHeader.length
        if (payloadLength > 0) {
            // caution: cdt extension type payload length is currently expected to be zero.
            //          otherwise, something has changed.
            logger.warn("Unexpected CDT extension type payload of length {}", payloadLength)
            // The unexpected payload is still read so that the unpacker is left at the following
            // element.
            unPacker.readPayloadAsReference(payloadLength)
        }
        // Only the extension's type byte is kept; it becomes the order byte given to
        // ListOrder.fromByte or MapOrder.fromByte.
        return CdtExtension(extHeader.type)
    }

    @Throws(IOException::class, ParseException::class, ContentHandlerException::class)
    private fun convertValues(count: Int) {
        for (i in 0 until count) {
            convertValue()
        }
    }

    @Throws(IOException::class, ParseException::class, ContentHandlerException::class)
    private fun convertValue() {
        val mf = unPacker.nextFormat
        // Dispatch peeks at the format without consuming it, and each branch then unpacks that one
        // value. Formats not listed fall to a RuntimeException, which is not a
        // MessagePackException and so reaches callers unwrapped.
        when (mf) {
            MessageFormat.NIL -> {
                unPacker.unpackNil()
                logger.trace("Unpacked nil value")
                handler.nilValue()
            }
            MessageFormat.BOOLEAN -> {
                val boolValue: Boolean = unPacker.unpackBoolean()
                logger.trace("Unpacked boolean value: {}", boolValue)
                handler.booleanValue(boolValue)
            }
            // Every one of these formats fits in a signed 64-bit Long.
            MessageFormat.INT8, MessageFormat.INT16, MessageFormat.INT32,
            MessageFormat.INT64, MessageFormat.UINT8, MessageFormat.UINT16,
            MessageFormat.UINT32, MessageFormat.NEGFIXINT, MessageFormat.POSFIXINT -> {
                val longValue: Long = unPacker.unpackLong()
                logger.trace("Unpacked integer value: {}", longValue)
                handler.integerValue(longValue)
            }
            // UINT64 can exceed Long.MAX_VALUE, so it is read and passed to the handler as a
            // BigInteger.
            MessageFormat.UINT64 -> {
                val bigIntValue = unPacker.unpackBigInteger()
                logger.trace("Unpacked big integer value: {}", bigIntValue)
                handler.integerValue(bigIntValue)
            }
            MessageFormat.FLOAT32, MessageFormat.FLOAT64 -> {
                val floatValue: Double = unPacker.unpackDouble()
                logger.trace("Unpacked float value: {}", floatValue)
                handler.floatValue(floatValue)
            }
            MessageFormat.STR8, MessageFormat.STR16, MessageFormat.STR32,
            MessageFormat.FIXSTR -> {
                parseBinString()
            }
            MessageFormat.BIN8, MessageFormat.BIN16, MessageFormat.BIN32 -> {
                val binLength = unPacker.unpackRawStringHeader()
                val binValue = unPacker.readPayloadAsReference(binLength)
                logger.trace("Unpacked binary value: {}", binValue)
                val bfValue = binValue.sliceAsByteBuffer()
                handler.binaryValue(bfValue)
            }
            // General extension values keep their type byte and reach the handler as a buffer over
            // the payload.
            MessageFormat.EXT8, MessageFormat.EXT16, MessageFormat.EXT32,
            MessageFormat.FIXEXT1, MessageFormat.FIXEXT2, MessageFormat.FIXEXT4,
            MessageFormat.FIXEXT8, MessageFormat.FIXEXT16 -> {
                val extHeader = unPacker.unpackExtensionTypeHeader()
                val extType = extHeader.type
                val extLength = extHeader.length
                val extValue = unPacker.readPayloadAsReference(extLength)
                logger.trace("Unpacked extension type {}: {}", extType, extValue)
                val bfValue = extValue.sliceAsByteBuffer()
                handler.extensionValue(extType, bfValue)
            }
            MessageFormat.ARRAY16, MessageFormat.ARRAY32,
            MessageFormat.FIXARRAY -> {
                logger.trace("Unpacking list")
                convertList()
            }
            MessageFormat.MAP16, MessageFormat.MAP32, MessageFormat.FIXMAP -> {
                logger.trace("Unpacking map")
                convertMap()
            }

            else -> throw RuntimeException("unexpected MessageFormat $mf")
        }
    }

    @Throws(IOException::class, ContentHandlerException::class)
    private fun parseBinString() {
        // The header length includes the one particle type byte, so a header of 6 leaves 5 data
        // bytes after it.
        val len = unPacker.unpackRawStringHeader() - 1 // strip already unpacked ptype byte
        val ptypeBytes = unPacker.readPayload(1) // read the ptype byte
        val ptypeValue = ptypeBytes[0]
        val ptype = ParticleType.fromByte(ptypeValue)
        // Aerospike string payloads start with a particle type byte, so the
        // string header is decoded here instead of by unpackString().
        val data = unPacker.readPayloadAsReference(len)
        // STRING and GEOJSON are decoded to text, and BLOB goes out as binary. Any other particle
        // type is passed to extensionValue with the particle type byte as its extension type.
        when (ptype) {
            ParticleType.STRING -> {
                val strValue = decoder.decodeBytes(data)
                logger.trace("Unpacked string value: \"{}\"", strValue)
                handler.stringValue(strValue)
            }
            ParticleType.GEOJSON -> {
                val geojsonValue = decoder.decodeBytes(data)
                logger.trace("Unpacked geojson value: \"{}\"", geojsonValue)
                handler.geoJsonValue(geojsonValue)
            }
            ParticleType.BLOB -> {
                logger.trace("Unpacked binary blob value: \"{}\"", data)
                val binValue = data.sliceAsByteBuffer()
                handler.binaryValue(binValue)
            }
            else -> {
                logger.trace("Unpacked binary value of type {}: {}", ptype, data)
                handler.extensionValue(ptypeValue, data.sliceAsByteBuffer())
            }
        }
    }

    companion object {
        /**
         * Logs through RecordMetadataParser's logger rather than through a logger of its own.
         */
        private val logger: KLogger = RecordMetadataParser.logger
    }
}
