package com.aerospike.connect.handler

import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.ParticleType
import java.math.BigInteger
import java.nio.ByteBuffer

interface ContentHandler {

    /**
     * Signals a start of a record.
     *
     * @param xdrRecordMetadata record metadata
     */
    fun recordStart(xdrRecordMetadata: XdrRecordMetadata)

    /**
     * Signals the end of a record.
     */
    fun recordEnd()

    /**
     * Signals the deletion of a record.
     *
     * @param xdrRecordMetadata record metadata
     */
    fun recordDelete(xdrRecordMetadata: XdrRecordMetadata)

    /**
     * Adds primitive bin `value` with `name`.
     */
    fun booleanBin(name: String, value: Boolean)

    fun integerBin(name: String, value: Long)

    fun doubleBin(name: String, value: Double)

    fun stringBin(name: String, value: String)

    fun blobBin(name: String, type: ParticleType, value: ByteBuffer)

    fun geoJsonBin(name: String, value: String)

    /**
     * Signals a list bin of `name` with `size` elements.
     */
    fun listBin(name: String, size: Int, order: ListOrder)

    /**
     * Signals a map bin of `name` with `size` elements.
     */
    fun mapBin(name: String, size: Int, order: MapOrder)

    /**
     * Signals the beginning of a list value with `size` elements.
     */
    fun listValueStart(size: Int)

    /**
     * Signals the beginning of a map value with `size` elements.
     */
    fun mapValueStart(size: Int)

    fun nilValue()

    fun booleanValue(value: Boolean)

    fun integerValue(value: Long)

    fun integerValue(value: BigInteger)

    fun floatValue(value: Double)

    fun binaryValue(value: ByteBuffer)

    fun extensionValue(type: Byte, value: ByteBuffer)

    fun stringValue(value: String)

    fun geoJsonValue(value: String)
}
