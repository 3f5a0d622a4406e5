package com.aerospike.connect.handler

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.ParticleType
import java.math.BigInteger
import java.nio.ByteBuffer

/**
 * No-operation content handler.
 * It is intended to be used as a base class for content handlers.
 * It provides empty implementations of all handler methods.
 */
open class NoopHandler : ContentHandler {

    /**
     * Every event is silently dropped, so a subclass overrides only the events it needs. Override
     * members stay open in Kotlin unless marked final, so each can be replaced.
     */
    override fun recordStart(key: Key, meta: Metadata, nBins: Int) {
        // No-op
    }

    /**
     * Nothing is buffered here, so a subclass that buffers output must override this to flush it.
     */
    override fun recordEnd() {
        // No-op
    }

    override fun recordDelete(key: Key, durableDelete: Boolean) {
        // No-op
    }

    override fun integerBin(name: String, value: Long) {
        // No-op
    }

    override fun doubleBin(name: String, value: Double) {
        // No-op
    }

    override fun stringBin(name: String, value: String) {
        // No-op
    }

    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        // No-op
    }

    override fun geoJsonBin(name: String, value: String) {
        // No-op
    }

    override fun listBin(name: String, size: Int, order: ListOrder) {
        // No-op
    }

    override fun mapBin(name: String, size: Int, order: MapOrder) {
        // No-op
    }

    /**
     * Elements inside lists and maps still arrive through the value methods, so a subclass
     * handling nested data must override those as well.
     */
    override fun listValueStart(size: Int) {
        // No-op
    }

    override fun mapValueStart(size: Int) {
        // No-op
    }

    override fun nilValue() {
        // No-op
    }

    override fun booleanValue(value: Boolean) {
        // No-op
    }

    override fun integerValue(value: Long) {
        // No-op
    }

    override fun integerValue(value: BigInteger) {
        // No-op
    }

    override fun floatValue(value: Double) {
        // No-op
    }

    override fun binaryValue(value: ByteBuffer) {
        // No-op
    }

    override fun extensionValue(type: Byte, value: ByteBuffer) {
        // No-op
    }

    override fun stringValue(value: String) {
        // No-op
    }

    override fun geoJsonValue(value: String) {
        // No-op
    }
}
