/*
 * Forwards each record, bin and value callback of ContentHandler to a fixed array of delegates, so
 * one stream of parse events can feed several handlers. Every method calls the same method with
 * the same arguments on each delegate in turn. Each event reaches all delegates before the caller
 * issues the next one. The class keeps no state beyond the array, and with an empty array every
 * call does nothing.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.ParticleType
import java.math.BigInteger
import java.nio.ByteBuffer

/**
 * Array order sets call order: delegates[0] gets each event first, then delegates[1], and so on.
 */
class CompositeHandler(private val delegates: Array<ContentHandler>) : ContentHandler {
    override fun recordStart(key: Key, meta: Metadata, nBins: Int) =
        delegates.forEach { it.recordStart(key, meta, nBins) }

    /**
     * forEach stops at the first exception. If delegate 1 of 3 throws, delegate 0 has already
     * handled the call and delegate 2 never gets it, and this holds for every method here.
     */
    @Throws(ContentHandlerException::class)
    override fun recordEnd() = delegates.forEach { it.recordEnd() }

    override fun recordDelete(key: Key, durableDelete: Boolean) =
        delegates.forEach { it.recordDelete(key, durableDelete) }

    override fun integerBin(name: String, value: Long) = delegates.forEach { it.integerBin(name, value) }

    override fun doubleBin(name: String, value: Double) = delegates.forEach { it.doubleBin(name, value) }

    override fun stringBin(name: String, value: String) = delegates.forEach { it.stringBin(name, value) }

    /**
     * The same ByteBuffer instance goes to each delegate, so a position or limit change made by
     * one is seen by the next.
     */
    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) =
        delegates.forEach { it.blobBin(name, type, value) }

    override fun geoJsonBin(name: String, value: String) = delegates.forEach { it.geoJsonBin(name, value) }

    override fun listBin(name: String, size: Int, order: ListOrder) =
        delegates.forEach { it.listBin(name, size, order) }

    override fun mapBin(name: String, size: Int, order: MapOrder) =
        delegates.forEach { it.mapBin(name, size, order) }

    @Throws(ContentHandlerException::class)
    override fun listValueStart(size: Int) = delegates.forEach { it.listValueStart(size) }

    @Throws(ContentHandlerException::class)
    override fun mapValueStart(size: Int) = delegates.forEach { it.mapValueStart(size) }

    @Throws(ContentHandlerException::class)
    override fun nilValue() = delegates.forEach { it.nilValue() }

    @Throws(ContentHandlerException::class)
    override fun booleanValue(value: Boolean) = delegates.forEach { it.booleanValue(value) }

    @Throws(ContentHandlerException::class)
    override fun integerValue(value: Long) = delegates.forEach { it.integerValue(value) }

    override fun integerValue(value: BigInteger) = delegates.forEach { it.integerValue(value) }

    @Throws(ContentHandlerException::class)
    override fun floatValue(value: Double) = delegates.forEach { it.floatValue(value) }

    override fun binaryValue(value: ByteBuffer) = delegates.forEach { it.binaryValue(value) }

    override fun extensionValue(type: Byte, value: ByteBuffer) = delegates.forEach { it.extensionValue(type, value) }

    override fun stringValue(value: String) = delegates.forEach { it.stringValue(value) }

    override fun geoJsonValue(value: String) = delegates.forEach { it.geoJsonValue(value) }
}
