/*
 * Accepts every ContentHandler callback and discards it, so it writes, stores and checks nothing.
 * The class is open, so a subclass can override only the callbacks it needs and inherit empty
 * bodies for the rest.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.ParticleType
import java.math.BigInteger
import java.nio.ByteBuffer

/**
 * An implementation of [ContentHandler] that does nothing.
 *
 * This class can be extended to implement more specific behavior.
 */
open class NoopHandler : ContentHandler {
    override fun recordStart(metadata: Metadata) {
    }

    override fun recordEnd() {
    }

    override fun recordDelete(metadata: Metadata) {
    }

    override fun booleanBin(
        name: String,
        value: Boolean,
    ) {
    }

    override fun integerBin(
        name: String,
        value: Long,
    ) {
    }

    override fun doubleBin(
        name: String,
        value: Double,
    ) {
    }

    override fun stringBin(
        name: String,
        value: String,
    ) {
    }

    override fun blobBin(
        name: String,
        type: ParticleType,
        value: ByteBuffer,
    ) {
    }

    override fun geoJsonBin(
        name: String,
        value: String,
    ) {
    }

    override fun listBin(
        name: String,
        size: Int,
        order: ListOrder,
    ) {
    }

    override fun mapBin(
        name: String,
        size: Int,
        order: MapOrder,
    ) {
    }

    /**
     * Nothing is emitted, so container sizes are never checked against the number of values that
     * follow.
     */
    override fun listValueStart(size: Int) {
    }

    override fun mapValueStart(size: Int) {
    }

    override fun nilValue() {
    }

    override fun booleanValue(value: Boolean) {
    }

    override fun integerValue(value: Long) {
    }

    override fun integerValue(value: BigInteger) {
    }

    override fun floatValue(value: Double) {
    }

    /**
     * The buffer is left unread, so its position does not move, unlike a handler that copies its
     * bytes.
     */
    override fun binaryValue(value: ByteBuffer) {
    }

    override fun extensionValue(
        type: Byte,
        value: ByteBuffer,
    ) {
    }

    override fun stringValue(value: String) {
    }

    override fun geoJsonValue(value: String) {
    }
}
