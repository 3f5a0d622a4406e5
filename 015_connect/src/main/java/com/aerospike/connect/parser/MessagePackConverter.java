/*
 * Walks MessagePack data from one shared unpacker and reports each value to a ContentHandler as a
 * stream of events, recursing into nested arrays and maps. parseListBin and parseMapBin read a
 * container header and an optional leading CDT extension that carries the order. They announce the
 * bin and then convert its elements. parseValue converts one standalone value. Each conversion
 * consumes exactly one encoded value, so calls must follow the byte order of the stream.
 * MessagePack library failures are rethrown as ParseException.
 */
package com.aerospike.connect.parser;

import com.aerospike.connect.data.ListOrder;
import com.aerospike.connect.data.MapOrder;
import com.aerospike.connect.handler.ContentHandler;
import com.aerospike.connect.handler.ContentHandlerException;
import com.aerospike.connect.outbound.ParticleType;
import com.aerospike.connect.outbound.parser.StringDecoder;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.msgpack.core.ExtensionTypeHeader;
import org.msgpack.core.MessageFormat;
import org.msgpack.core.MessageFormatException;
import org.msgpack.core.MessagePackException;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.core.buffer.MessageBuffer;
import org.msgpack.value.ValueType;

class MessagePackConverter {
    private static final Logger logger = LogManager.getLogger();
    /**
     * Shared read cursor: every method here advances it, so the handler events come out in the
     * same order as the encoded bytes.
     */
    private MessageUnpacker unpacker;
    private StringDecoder decoder;
    private ContentHandler handler;

    public MessagePackConverter(MessageUnpacker unpacker, ContentHandler handler) {
        this.unpacker = unpacker;
        this.handler = handler;
        // One decoder per converter, reused for every string and GeoJSON value.
        this.decoder = new StringDecoder();
    }

    /**
     * The array header count includes a leading extension element if one is present. The bin is
     * announced with the remaining element count and with the extension's type byte as the list
     * order, or 0 when there is no extension.
     */
    public void parseListBin(String binName) throws IOException, ParseException {
        try {
            int size = unpacker.unpackArrayHeader();
            CdtExtension listExt = detectListExtension();
            if (listExt != null) {
                // Example: a header of 4 followed by an extension of type 1 gives 3 real elements,
                // reported with order byte 1.
                --size;
            }
            byte order = listExt == null ?
                (byte) 0 : listExt.getType();
            handler.listBin(binName, size, ListOrder.Companion.fromByte(order));
            convertList(size);
        } catch (MessagePackException e) {
            throw new ParseException(e);
        } catch (ContentHandlerException e) {
            throw new ParseException(e);
        }
    }

    /**
     * Works like parseListBin, but the leading extension takes up a whole entry, because
     * detectMapExtension also consumes the nil value paired with it. Handler errors propagate
     * unchanged here.
     */
    public void parseMapBin(String binName) throws IOException, ParseException, ContentHandlerException {
        try {
            int size = unpacker.unpackMapHeader();
            CdtExtension mapExt = detectMapExtension();
            if (mapExt != null) {
                // Example: a header of 3 whose first key is an extension with a nil value gives 2
                // entries, so 4 values are converted.
                --size;
            }
            byte order = mapExt == null ?
                (byte) 0 : mapExt.getType();
            handler.mapBin(binName, size, MapOrder.Companion.fromByte(order));
            convertMap(size);
        } catch (MessagePackException e) {
            throw new ParseException(e);
        }
    }

    /**
     * Converts exactly one value at the current position, including all of its nested contents
     * when it is a container.
     */
    public void parseValue() throws IOException, ParseException, ContentHandlerException {
        try {
            convertValue();
        } catch (MessagePackException e) {
            throw new ParseException(e);
        }
    }

    /**
     * Used for lists nested inside other values. The start event carries the full header count.
     */
    private void convertList() throws IOException, ParseException, ContentHandlerException {
        int size = unpacker.unpackArrayHeader();
        handler.listValueStart(size);
        convertList(size);
    }

    private void convertList(int size) throws IOException, ParseException, ContentHandlerException {
        convertValues(size);
    }

    private void convertMap() throws IOException, ParseException, ContentHandlerException {
        int size = unpacker.unpackMapHeader();
        // A leading CDT extension carries the map order and is not counted as an entry.
        if (size > 0 && detectMapExtension() != null) {
            --size;
        }
        handler.mapValueStart(size);
        convertMap(size);
    }

    private void convertMap(int size) throws IOException, ParseException, ContentHandlerException {
        // Example: size 3 converts 6 values, which the handler receives in the order key, value,
        // key, value, key, value.
        convertValues(size * 2);  // One key and one value per entry
    }

    /**
     * A map extension is stored as a key whose value must be nil. That nil is skipped, and any
     * other format there raises UnsupportedMessageFormatException. If the input ends right after
     * the extension, the extension is still returned.
     */
    private CdtExtension detectMapExtension() throws IOException, UnsupportedMessageFormatException {
        CdtExtension ext = detectCdtExtension();
        if (ext == null) {
            return ext;
        }
        if (unpacker.hasNext()) {
            if (unpacker.getNextFormat() != MessageFormat.NIL) {
                throw new UnsupportedMessageFormatException("Unexpected value after CDT Map extension type");
            }
            unpacker.skipValue();
        }
        return ext;
    }

    private CdtExtension detectListExtension() throws IOException {
        return detectCdtExtension();
    }

    /**
     * Peeks at the next format without consuming it. It returns null at end of input or when the
     * next value is not an extension. Otherwise it consumes the extension header and any payload
     * and keeps only the type byte.
     */
    private CdtExtension detectCdtExtension() throws IOException {
        if (!unpacker.hasNext()) {
            return null;
        }
        MessageFormat format = unpacker.getNextFormat();
        ValueType type = format.getValueType();
        if (!type.isExtensionType()) {
            return null;
        }
        ExtensionTypeHeader header = unpacker.unpackExtensionTypeHeader();
        int length = header.getLength();
        if (length > 0) {
            logger.warn("Unexpected CDT extension type payload of length {}", length);
            // The payload is read only to move past it; its bytes are discarded.
            unpacker.readPayloadAsReference(length);
        }
        return new CdtExtension(header.getType());
    }

    private void convertValues(int count) throws IOException, ParseException, ContentHandlerException {
        // Count means top-level values: each convertValue call also consumes any nested elements.
        for (int i = 0; i < count; ++i) {
            convertValue();
        }
    }

    private void convertValue() throws IOException, ParseException, ContentHandlerException {
        // The format is peeked here, and the matching unpack call in each branch then consumes the
        // value.
        MessageFormat format = unpacker.getNextFormat();
        switch (format) {
            case NIL:
                unpacker.unpackNil();
                logger.debug("Unpacked nil value");
                handler.nilValue();
                break;
            case BOOLEAN:
                boolean bool = unpacker.unpackBoolean();
                logger.debug("Unpacked boolean value: {}", bool);
                handler.booleanValue(bool);
                break;
            case POSFIXINT:
            case NEGFIXINT:
            case INT8:
            case INT16:
            case INT32:
            case INT64:
            case UINT8:
            case UINT16:
            case UINT32:
                // All of these encodings fit in a signed 64-bit long, so they are passed on as
                // long.
                long longValue = unpacker.unpackLong();
                logger.debug("Unpacked integer value: {}", longValue);
                handler.integerValue(longValue);
                break;
            case UINT64:
                // A UINT64 can exceed Long.MAX_VALUE (for example 2^63), so every UINT64-encoded
                // value is passed on as a BigInteger.
                BigInteger bigInt = unpacker.unpackBigInteger();
                logger.debug("Unpacked big integer value: {}", bigInt);
                handler.integerValue(bigInt);
                break;
            case FLOAT32:
            case FLOAT64:
                // FLOAT32 values are widened to double.
                double decimal = unpacker.unpackDouble();
                logger.debug("Unpacked float value: {}", decimal);
                handler.floatValue(decimal);
                break;
            case FIXSTR:
            case STR8:
            case STR16:
            case STR32:
                // String payloads carry a particle type prefix, so they are not passed on as plain
                // text.
                parseBinString();
                break;
            case BIN8:
            case BIN16:
            case BIN32:
                int binLen = unpacker.unpackRawStringHeader();
                MessageBuffer binValue = unpacker.readPayloadAsReference(binLen);
                logger.debug("Unpacked binary value: {}", binValue);
                handler.binaryValue(binValue.sliceAsByteBuffer());
                break;
            case FIXEXT1:
            case FIXEXT2:
            case FIXEXT4:
            case FIXEXT8:
            case FIXEXT16:
            case EXT8:
            case EXT16:
            case EXT32:
                // The extension type byte and the raw payload are forwarded as they are, without
                // interpretation.
                ExtensionTypeHeader extHeader = unpacker.unpackExtensionTypeHeader();
                byte extType = extHeader.getType();
                int extLen = extHeader.getLength();
                MessageBuffer extValue = unpacker.readPayloadAsReference(extLen);
                logger.debug("Unpacked extension type {}: {}", extType,  extValue);
                handler.extensionValue(extType, extValue.sliceAsByteBuffer());
                break;
            case FIXARRAY:
            case ARRAY16:
            case ARRAY32:
                logger.debug("Unpacking list");
                // The container header is read again by the nested converter, which then recurses
                // into its elements.
                convertList();
                break;
            case FIXMAP:
            case MAP16:
            case MAP32:
                logger.debug("Unpacking map");
                convertMap();
                break;
            case NEVER_USED:
                throw new RuntimeException("Unexpected MessageFormat 'NEVER_USED'");
        }
    }

    private void parseBinString() throws IOException, ContentHandlerException {
        // The first payload byte is the particle type, the rest is the value
        int rawLen = unpacker.unpackRawStringHeader();
        // An empty payload has no room for the type byte.
        if (rawLen < 1) {
            throw new MessageFormatException("String value is missing its particle type");
        }
        // Example: a raw length of 6 means 1 type byte followed by 5 value bytes.
        int len = rawLen - 1;
        byte type = unpacker.readPayload(1)[0];
        // A byte that ParticleType does not recognise becomes NULL. NULL reaches the default
        // branch, so the value is reported with NULL's byte rather than the byte that was read.
        var ptype = Objects.requireNonNullElse(ParticleType.fromByte(type), ParticleType.NULL);
        var data = unpacker.readPayloadAsReference(len);
        // STRING and GEOJSON payloads are decoded to text, and BLOB payloads are passed on as raw
        // bytes. Every other particle type is reported as an extension value tagged with its type
        // byte.
        switch(ptype) {
            case STRING:
                var str = decoder.decodeBytes(data);
                logger.debug("Unpacked string value: \"{}\"", str);
                handler.stringValue(str);
                break;
            case GEOJSON:
                var json = decoder.decodeBytes(data);
                logger.debug("Unpacked geojson value: \"{}\"", json);
                handler.geoJsonValue(json);
                break;
            case BLOB:
                logger.debug("Unpacked binary blob value: \"{}\"", data);
                handler.binaryValue(data.sliceAsByteBuffer());
                break;
            default:
                logger.debug("Unpacked binary value of type {}: {}", ptype,  data);
                handler.extensionValue(ptype.asByte(), data.sliceAsByteBuffer());
                break;
        }
    }
}
