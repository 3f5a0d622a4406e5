package com.aerospike.connect.handler

import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.ParticleType
import java.math.BigInteger
import java.nio.ByteBuffer

/**
 * Interface through which a reader delivers events during the mapping of records.
 */
interface ContentHandler {
    /**
     * Invoked when reading a [RecordType.RECORD], at the start of record processing.
     * @param metadata The [Metadata] of the record.
     */
    @Throws(ContentHandlerException::class)
    fun recordStart(metadata: Metadata)

    /**
     * Invoked when reading a [RecordType.RECORD], at the end of record processing.
     */
    @Throws(ContentHandlerException::class)
    fun recordEnd()

    /**
     * Invoked when reading a [RecordType.DELETE_RECORD].
     * @param metadata The [Metadata] of the delete record.
     */
    @Throws(ContentHandlerException::class)
    fun recordDelete(metadata: Metadata)

    /**
     * Invokes when reading a new boolean bin.
     * @param name The name of the bin.
     * @param value The value of the bin.
     */
    @Throws(ContentHandlerException::class)
    fun booleanBin(name: String, value: Boolean)

    /**
     * Invokes when reading a new integer bin.
     * @param name The name of the bin.
     * @param value The value of the bin.
     */
    @Throws(ContentHandlerException::class)
    fun integerBin(name: String, value: Long)

    /**
     * Invokes when reading a new double bin.
     * @param name The name of the bin.
     * @param value The value of the bin.
     */
    @Throws(ContentHandlerException::class)
    fun doubleBin(name: String, value: Double)

    /**
     * Invokes when reading a new string bin.
     * @param name The name of the bin.
     * @param value The value of the bin.
     */
    @Throws(ContentHandlerException::class)
    fun stringBin(name: String, value: String)

    /**
     * Invokes when reading a new blob bin.
     * @param name The name of the bin.
     * @param type The [ParticleType] of the blob bin.
     * @param value The value of the bin.
     */
    @Throws(ContentHandlerException::class)
    fun blobBin(name: String, type: ParticleType, value: ByteBuffer)

    /**
     * Invoked when reading a new GeoJSON value.
     * @param name The name of the bin.
     * @param value The value of the bin.
     */
    @Throws(ContentHandlerException::class)
    fun geoJsonBin(name: String, value: String)

    /**
     * Invoked when reading a new list bin.
     * @param name The name of the bin.
     * @param size The size of the list.
     * @param order The [ListOrder] of the list.
     */
    @Throws(ContentHandlerException::class)
    fun listBin(name: String, size: Int, order: ListOrder)

    /**
     * Invoked when reading a new map bin.
     * @param name The name of the bin.
     * @param size The size of the map.
     * @param order The [MapOrder] of the map.
     */
    @Throws(ContentHandlerException::class)
    fun mapBin(name: String, size: Int, order: MapOrder)

    /**
     * Invoked at the start of reading a new list.
     * @param size The size of the list.
     */
    @Throws(ContentHandlerException::class)
    fun listValueStart(size: Int)

    /**
     * Invoked at the start of reading a new map.
     * @param size The size of the map.
     */
    @Throws(ContentHandlerException::class)
    fun mapValueStart(size: Int)

    /**
     * Invoked when reading a null value.
     */
    @Throws(ContentHandlerException::class)
    fun nilValue()

    /**
     * Invoked when reading a boolean value.
     * @param value The value of the list item.
     */
    @Throws(ContentHandlerException::class)
    fun booleanValue(value: Boolean)

    /**
     * Invoked when reading an integer that can fit in a Java `long`.
     * @param value The value of the list item.
     */
    @Throws(ContentHandlerException::class)
    fun integerValue(value: Long)

    /**
     * Invoked when reading an integer that _can't_ fit in a Java `long`.
     * @param value The value of the list item.
     */
    @Throws(ContentHandlerException::class)
    fun integerValue(value: BigInteger)

    /**
     * Invoked when reading a floating point value.
     * @param value The value of the list item.
     */
    @Throws(ContentHandlerException::class)
    fun floatValue(value: Double)

    /**
     * Invoked when reading a binary blob value.
     * @param value The value of the list item.
     */
    @Throws(ContentHandlerException::class)
    fun binaryValue(value: ByteBuffer)

    /**
     * Invoked when reading an extension value.
     * @param type The extension type.
     * @param value The value of the list item.
     */
    @Throws(ContentHandlerException::class)
    fun extensionValue(type: Byte, value: ByteBuffer)

    /**
     * Invoked when reading a string value.
     * @param value The value of the list item.
     */
    @Throws(ContentHandlerException::class)
    fun stringValue(value: String)

    /**
     * Invoked when reading a GeoJSON object.
     * @param value The value of the list item.
     */
    @Throws(ContentHandlerException::class)
    fun geoJsonValue(value: String)
}
