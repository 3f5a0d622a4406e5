package com.aerospike.connect.handler;

import com.aerospike.connect.data.Key;
import com.aerospike.connect.data.ListOrder;
import com.aerospike.connect.data.MapOrder;
import com.aerospike.connect.data.Metadata;
import com.aerospike.connect.data.ParticleType;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Handler interface that receives parsed record content.  Most methods are used for parsing the payload.  The {@link
 * #recordStart(Key, Metadata, int)} and {@link #recordDelete(Key, boolean)} methods are used to pass message
 * metadata (if available).
 * <p>
 * An implementation of a content handler may be used for one or more payloads of one or more messages.  During
 * parsing, the parser must call back to this interface in a valid sequence.  That is, a {@link
 * #recordStart(Key, Metadata, int)} call immediately precedes the bins of the record, and a {@link
 * #recordDelete(Key, boolean)} call denotes a record deletion.
 * <p>
 * After parsing, an implementation may construct {@link com.aerospike.connect.data.Message} instances, or produce
 * its own output format.
 *
 * @see RecordObjectHandler
 * @see JsonHandler
 */
public interface ContentHandler {
    /**
     * Invoked at the start of parsing a KV message, before bins are encountered.  This can be used to extract metadata
     * and headers.
     *
     * @param key      the key of the KV object; may be null
     * @param meta     the metadata (generation, expiry, etc..) of the KV object
     * @param binCount the number of bins held in the object
     * @throws ContentHandlerException any error encountered during parsing
     */
    void recordStart(Key key, Metadata meta, int binCount) throws ContentHandlerException;

    /**
     * Invoked at the end of parsing a KV message, after the last bin is encountered.
     *
     * @throws ContentHandlerException any error encountered during parsing
     */
    void recordEnd() throws ContentHandlerException;

    /**
     * Invoked instead of bin methods to denote the record is being deleted for a particular KV message.
     *
     * @param key           the key of the KV object to delete; may be null
     * @param durableDelete if <code>true</code>, then the delete is durable
     * @throws ContentHandlerException any error encountered during parsing
     */
    void recordDelete(Key key, boolean durableDelete) throws ContentHandlerException;

    /**
     * Invoked when an integer bin (64-bit signed integer) is parsed from the content.
     *
     * @param name  the name of the bin
     * @param value the value of the bin
     * @throws ContentHandlerException any error encountered during parsing
     */
    void integerBin(String name, long value) throws ContentHandlerException;

    /**
     * Invoked when a double bin is parsed from the content.
     *
     * @param name  the name of the bin
     * @param value the value of the bin
     * @throws ContentHandlerException any error encountered during parsing
     */
    void doubleBin(String name, double value) throws ContentHandlerException;

    /**
     * Invoked when a string bin is parsed from the content.
     *
     * @param name  the name of the bin
     * @param value the value of the bin
     * @throws ContentHandlerException any error encountered during parsing
     */
    void stringBin(String name, String value) throws ContentHandlerException;

    /**
     * Invoked when a blob (binary) bin is parsed from the content.
     *
     * @param name  the name of the bin
     * @param type  the type of blob
     * @param value the value of the bin
     * @throws ContentHandlerException any error encountered during parsing
     */
    void blobBin(String name, ParticleType type, ByteBuffer value) throws ContentHandlerException;

    /**
     * Invoked when a GeoJSON bin is parsed from the content.
     *
     * @param name  the name of the bin
     * @param value the value of the bin, represented as raw GeoJSON
     * @throws ContentHandlerException any error encountered during parsing
     */
    void geoJsonBin(String name, String value) throws ContentHandlerException;

    /**
     * Invoked when a list/{@link java.util.List List} bin is parsed from the content.
     *
     * @param name  the name of the bin
     * @param size  the number of list elements in the bin
     * @param order the order of the list
     * @throws ContentHandlerException any error encountered during parsing
     */
    void listBin(String name, int size, ListOrder order) throws ContentHandlerException;

    /**
     * Invoked when a map/{@link java.util.Map Map} bin is parsed from the content.
     *
     * @param name  the name of the bin
     * @param size  the number of map elements in the bin
     * @param order the order of the map
     * @throws ContentHandlerException any error encountered during parsing
     */
    void mapBin(String name, int size, MapOrder order) throws ContentHandlerException;

    /**
     * Invoked when a nested {@link java.util.List List} is encountered during the processing of a list/map bin.
     *
     * @param size the number of list elements in the list
     * @throws ContentHandlerException any error encountered during parsing
     */
    void listValueStart(int size) throws ContentHandlerException;

    /**
     * Invoked when a nested {@link java.util.Map Map} is encountered during the processing of a list/map bin.
     *
     * @param size the number of map elements in the map
     * @throws ContentHandlerException any error encountered during parsing
     */
    void mapValueStart(int size) throws ContentHandlerException;

    /**
     * Invoked when a nil value is encountered during the processing of a list/map bin.
     *
     * @throws ContentHandlerException any error encountered during parsing
     */
    void nilValue() throws ContentHandlerException;

    /**
     * Invoked when a boolean value is encountered during the processing of a list/map bin.
     *
     * @param value the parsed value of the list/map bin item
     * @throws ContentHandlerException any error encountered during parsing
     */
    void booleanValue(boolean value) throws ContentHandlerException;

    /**
     * Invoked when an integer value is encountered during the processing of a list/map bin.
     *
     * @param value the parsed value of the list/map bin item
     * @throws ContentHandlerException any error encountered during parsing
     */
    void integerValue(long value) throws ContentHandlerException;

    /**
     * Invoked when a big integer value is encountered during the processing of a list/map bin.
     *
     * @param value the parsed value of the list/map bin item
     * @throws ContentHandlerException any error encountered during parsing
     */
    void integerValue(BigInteger value) throws ContentHandlerException;

    /**
     * Invoked when a floating point value is encountered during the processing of a list/map bin.
     *
     * @param value the parsed value of the list/map bin item
     * @throws ContentHandlerException any error encountered during parsing
     */
    void floatValue(double value) throws ContentHandlerException;

    /**
     * Invoked when a binary value is encountered during the processing of a list/map bin.
     *
     * @param value the parsed value of the list/map bin item
     * @throws ContentHandlerException any error encountered during parsing
     */
    void binaryValue(ByteBuffer value) throws ContentHandlerException;

    /**
     * Invoked when an extension value is encountered during the processing of a list/map bin.
     *
     * @param type  the type of extension value
     * @param value the parsed value of the list/map bin item
     * @throws ContentHandlerException any error encountered during parsing
     */
    void extensionValue(byte type, ByteBuffer value) throws ContentHandlerException;

    /**
     * Invoked when a string value is encountered during the processing of a list/map bin.
     *
     * @param value the parsed value of the list/map bin item
     * @throws ContentHandlerException any error encountered during parsing
     */
    void stringValue(String value) throws ContentHandlerException;

    /**
     * Invoked when a GeoJSON value is encountered during the processing of a list/map bin.
     *
     * @param value the parsed value of the list/map bin item, represented as raw GeoJSON
     * @throws ContentHandlerException any error encountered during parsing
     */
    void geoJsonValue(String value) throws ContentHandlerException;
}
