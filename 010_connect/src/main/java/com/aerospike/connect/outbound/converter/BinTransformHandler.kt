/*
 * Decorates a ContentHandler so that bin names in a streamed record are rewritten by a
 * BinTransformConfig before they reach the next handler. Every callback is forwarded to
 * nextHandler at once and in arrival order, and only the callbacks that announce a top-level bin
 * pass their name through transform. Values, record boundaries, deletes and nested list or map
 * elements go through unchanged, so the producer's start, end and nesting order reaches the next
 * handler intact.
 */
package com.aerospike.connect.outbound.converter

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.ParticleType
import com.aerospike.connect.handler.ContentHandler

import java.math.BigInteger
import java.nio.ByteBuffer

/**
 * Keeps no per-record state; each callback depends only on its arguments and the fixed config.
 */
class BinTransformHandler(
    private val binTransformConfig: BinTransformConfig,
    private val nextHandler: ContentHandler,
) : ContentHandler {
    override fun recordStart(
        key: Key,
        meta: Metadata,
        nBins: Int,
    ) {
        nextHandler.recordStart(key, meta, nBins)
    }

    override fun recordEnd() {
        nextHandler.recordEnd()
    }

    /**
     * A delete carries only the key, so nothing is renamed here.
     */
    override fun recordDelete(
        key: Key,
        durableDelete: Boolean,
    ) {
        nextHandler.recordDelete(key, durableDelete)
    }

    override fun integerBin(
        name: String,
        value: Long,
    ) {
        nextHandler.integerBin(transform(name), value)
    }

    override fun doubleBin(
        name: String,
        value: Double,
    ) {
        nextHandler.doubleBin(transform(name), value)
    }

    override fun stringBin(
        name: String,
        value: String,
    ) {
        nextHandler.stringBin(transform(name), value)
    }

    override fun blobBin(
        name: String,
        type: ParticleType,
        value: ByteBuffer,
    ) {
        nextHandler.blobBin(transform(name), type, value)
    }

    override fun geoJsonBin(
        name: String,
        value: String,
    ) {
        nextHandler.geoJsonBin(transform(name), value)
    }

    /**
     * Only the bin's name changes; its elements follow through listValueStart and the value
     * callbacks, which are forwarded unrenamed.
     */
    override fun listBin(
        name: String,
        size: Int,
        order: ListOrder,
    ) {
        nextHandler.listBin(transform(name), size, order)
    }

    override fun mapBin(
        name: String,
        size: Int,
        order: MapOrder,
    ) {
        nextHandler.mapBin(transform(name), size, order)
    }

    /**
     * Nested list and map starts carry no name, so nested structure passes through as emitted.
     */
    override fun listValueStart(size: Int) {
        nextHandler.listValueStart(size)
    }

    override fun mapValueStart(size: Int) {
        nextHandler.mapValueStart(size)
    }

    override fun nilValue() {
        nextHandler.nilValue()
    }

    override fun booleanValue(value: Boolean) {
        nextHandler.booleanValue(value)
    }

    override fun integerValue(value: Long) {
        nextHandler.integerValue(value)
    }

    override fun integerValue(value: BigInteger) {
        nextHandler.integerValue(value)
    }

    override fun floatValue(value: Double) {
        nextHandler.floatValue(value)
    }

    override fun binaryValue(value: ByteBuffer) {
        nextHandler.binaryValue(value)
    }

    override fun extensionValue(
        type: Byte,
        value: ByteBuffer,
    ) {
        nextHandler.extensionValue(type, value)
    }

    override fun stringValue(value: String) {
        nextHandler.stringValue(value)
    }

    override fun geoJsonValue(value: String) {
        nextHandler.geoJsonValue(value)
    }

    /**
     * Called once per named bin callback; an exception thrown while resolving the name escapes
     * that callback before nextHandler is invoked.
     */
    private fun transform(binName: String): String {
        return BinTransformConfig.transform(binName, binTransformConfig)
    }
}
