package com.aerospike.connect.handler

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.ParticleType
import java.math.BigInteger
import java.nio.ByteBuffer

/**
 * Receives record content one call at a time: record starts, ends and deletes, named top-level
 * bins, and unnamed nested values from listValueStart onward. Every method declares
 * ContentHandlerException, which makes it a checked exception for Java callers.
 */
interface ContentHandler {
    /**
     * Called when a a new record starts
     *
     * @param key          the record's key
     * @param meta         the record's metadata
     * @param nBins        number of bins in the record
     */
    @Throws(ContentHandlerException::class)
    fun recordStart(key: Key, meta: Metadata, nBins: Int)

    /**
     * Called at the end of a record
     */
    @Throws(ContentHandlerException::class)
    fun recordEnd()

    /**
     * Called upon a record delete command
     * @param key the record's key
     */
    @Throws(ContentHandlerException::class)
    fun recordDelete(key: Key, durableDelete: Boolean)

    /**
     * Called to handle an integer bin
     *
     * @param name         The bin's name
     * @param value        the bin's value
     */
    @Throws(ContentHandlerException::class)
    fun integerBin(name: String, value: Long)

    /**
     * Called to handle a double bin
     *
     * @param name         The bin's name
     * @param value        The bin's value
     */
    @Throws(ContentHandlerException::class)
    fun doubleBin(name: String, value: Double)

    /**
     * Called to handle a string bin
     *
     * @param name         The bin's name
     * @param value        The bin's value
     */
    @Throws(ContentHandlerException::class)
    fun stringBin(name: String, value: String)

    /**
     * Called to handle a blob bin
     *
     * @param name         The bin's name
     * @param type         The blob type
     * @param value        The bin's value
     */
    @Throws(ContentHandlerException::class)
    fun blobBin(name: String, type: ParticleType, value: ByteBuffer)

    /**
     * Called to handle a GeoJSON bin
     *
     * @param name         The bin's name
     * @param value        The bin's value
     */
    @Throws(ContentHandlerException::class)
    fun geoJsonBin(name: String, value: String)

    /**
     * Called to handle a list bin
     *
     * @param name         The bin's name
     * @param size         The list's number of elements
     */
    @Throws(ContentHandlerException::class)
    fun listBin(
        name: String,
        size: Int,
        order: ListOrder
    )

    /**
     * Called to handle a map bin
     *
     * @param name         The bin's name
     * @param size         The map's number of elements
     * @param order        Map's key ordering
     */
    @Throws(ContentHandlerException::class)
    fun mapBin(
        name: String,
        size: Int,
        order: MapOrder
    )

    /**
     * Starts a nested list value, and size is its element count. Unlike listBin, it takes no name
     * and no order.
     */
    @Throws(ContentHandlerException::class)
    fun listValueStart(size: Int)

    /**
     * Starts a nested map value, and size is its entry count. Unlike mapBin, no key ordering is
     * passed.
     */
    @Throws(ContentHandlerException::class)
    fun mapValueStart(size: Int)

    @Throws(ContentHandlerException::class)
    fun nilValue()

    @Throws(ContentHandlerException::class)
    fun booleanValue(value: Boolean)

    /**
     * This is overloaded with the BigInteger form below. An implementation must handle both, since
     * neither one forwards to the other.
     */
    @Throws(ContentHandlerException::class)
    fun integerValue(value: Long)

    @Throws(ContentHandlerException::class)
    fun integerValue(value: BigInteger)

    @Throws(ContentHandlerException::class)
    fun floatValue(value: Double)

    @Throws(ContentHandlerException::class)
    fun binaryValue(value: ByteBuffer)

    /**
     * type is a raw byte with no ParticleType mapping, and value holds its bytes.
     */
    @Throws(ContentHandlerException::class)
    fun extensionValue(type: Byte, value: ByteBuffer)

    @Throws(ContentHandlerException::class)
    fun stringValue(value: String)

    @Throws(ContentHandlerException::class)
    fun geoJsonValue(value: String)
}
