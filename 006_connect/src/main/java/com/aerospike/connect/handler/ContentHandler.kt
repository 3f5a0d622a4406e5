package com.aerospike.connect.handler

import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.ParticleType
import java.math.BigInteger
import java.nio.ByteBuffer

// @Throws: the Java handlers and parser of the old webapp (007, 015) throw and catch ContentHandlerException.
interface ContentHandler {

    /**
     * Signals a start of a record.
     *
     * @param xdrRecordMetadata record metadata
     */
    @Throws(ContentHandlerException::class)
    fun recordStart(xdrRecordMetadata: XdrRecordMetadata)

    /**
     * Signals the end of a record.
     */
    @Throws(ContentHandlerException::class)
    fun recordEnd()

    /**
     * Signals the deletion of a record.
     *
     * @param xdrRecordMetadata record metadata
     */
    @Throws(ContentHandlerException::class)
    fun recordDelete(xdrRecordMetadata: XdrRecordMetadata)

    /**
     * Adds primitive bin `value` with `name`.
     */
    @Throws(ContentHandlerException::class)
    fun booleanBin(name: String, value: Boolean)

    /**
     * Primitive bins carry a single value and open no nested list or map.
     */
    @Throws(ContentHandlerException::class)
    fun integerBin(name: String, value: Long)

    @Throws(ContentHandlerException::class)
    fun doubleBin(name: String, value: Double)

    @Throws(ContentHandlerException::class)
    fun stringBin(name: String, value: String)

    /**
     * A delegate may read the buffer and so move its position.
     */
    @Throws(ContentHandlerException::class)
    fun blobBin(name: String, type: ParticleType, value: ByteBuffer)

    @Throws(ContentHandlerException::class)
    fun geoJsonBin(name: String, value: String)

    /**
     * Signals a list bin of `name` with `size` elements.
     */
    @Throws(ContentHandlerException::class)
    fun listBin(name: String, size: Int, order: ListOrder)

    /**
     * Signals a map bin of `name` with `size` elements.
     */
    @Throws(ContentHandlerException::class)
    fun mapBin(name: String, size: Int, order: MapOrder)

    /**
     * Signals the beginning of a list value with `size` elements.
     */
    @Throws(ContentHandlerException::class)
    fun listValueStart(size: Int)

    /**
     * Signals the beginning of a map value with `size` elements.
     */
    @Throws(ContentHandlerException::class)
    fun mapValueStart(size: Int)

    /**
     * Value events fill the list or map opened most recently.
     */
    @Throws(ContentHandlerException::class)
    fun nilValue()

    @Throws(ContentHandlerException::class)
    fun booleanValue(value: Boolean)

    /**
     * Integers that fit in a Long arrive here.
     */
    @Throws(ContentHandlerException::class)
    fun integerValue(value: Long)

    /**
     * Integers too large for a Long arrive here instead.
     */
    @Throws(ContentHandlerException::class)
    fun integerValue(value: BigInteger)

    @Throws(ContentHandlerException::class)
    fun floatValue(value: Double)

    /**
     * Reading the buffer may move its position.
     */
    @Throws(ContentHandlerException::class)
    fun binaryValue(value: ByteBuffer)

    @Throws(ContentHandlerException::class)
    fun extensionValue(type: Byte, value: ByteBuffer)

    @Throws(ContentHandlerException::class)
    fun stringValue(value: String)

    @Throws(ContentHandlerException::class)
    fun geoJsonValue(value: String)
}
