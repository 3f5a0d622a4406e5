/*
 * Forwards every content event to each delegate, in the collection's iteration order, so several
 * handlers can consume one record stream. Arguments pass through as the same references,
 * unchanged. The ByteBuffer-carrying calls restore the buffer's position before each delegate,
 * since any delegate may read it. An exception thrown by a delegate stops the loop, so delegates
 * after it miss that event.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.ParticleType

import java.math.BigInteger
import java.nio.ByteBuffer

/**
 * A combination of handlers. Passes all events to all contained handlers.
 */
open class CompositeHandler
    (
        private val delegates: Collection<ContentHandler>,
    ) : ContentHandler {
    // Every delegate receives the same metadata object, not a copy.
    override fun recordStart(xdrRecordMetadata: XdrRecordMetadata) {
        delegates.forEach{ it.recordStart(xdrRecordMetadata) }
    }

    override fun recordEnd() {
        delegates.forEach(ContentHandler::recordEnd)
    }

    override fun recordDelete(xdrRecordMetadata: XdrRecordMetadata) {
        delegates.forEach{ it.recordDelete(xdrRecordMetadata) }
    }

    override fun booleanBin(name: String, value: Boolean) {
        delegates.forEach{ it.booleanBin(name, value) }
    }

    override fun integerBin(name: String, value: Long) {
        delegates.forEach{ it.integerBin(name, value) }
    }

    override fun doubleBin(name: String, value: Double) {
        delegates.forEach{ it.doubleBin(name, value) }
    }

    override fun stringBin(name: String, value: String) {
        delegates.forEach{ it.stringBin(name, value) }
    }

    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        // mark() saves the current position, and reset() before each delegate rewinds to it. With
        // position 4 and limit 10, every delegate sees the same six bytes, even if the previous
        // delegate read them all.
        value.mark()
        delegates.forEach {
            value.reset()
            it.blobBin(name, type, value)
        }
    }

    override fun geoJsonBin(name: String, value: String) {
        delegates.forEach{ it.geoJsonBin(name, value) }
    }

    override fun listBin(name: String, size: Int, order: ListOrder) {
        delegates.forEach{ it.listBin(name, size, order) }
    }

    override fun mapBin(name: String, size: Int, order: MapOrder) {
        delegates.forEach{ it.mapBin(name, size, order) }
    }

    override fun listValueStart(size: Int) {
        delegates.forEach{ it.listValueStart(size) }
    }

    override fun mapValueStart(size: Int) {
        delegates.forEach{ it.mapValueStart(size) }
    }

    override fun nilValue() {
        delegates.forEach(ContentHandler::nilValue)
    }

    override fun booleanValue(value: Boolean) {
        delegates.forEach{ it.booleanValue(value) }
    }

    override fun integerValue(value: Long) {
        delegates.forEach{ it.integerValue(value) }
    }

    // Overload for BigInteger values, forwarded unchanged like the Long version.
    override fun integerValue(value: BigInteger) {
        delegates.forEach{ it.integerValue(value) }
    }

    override fun floatValue(value: Double) {
        delegates.forEach{ it.floatValue(value) }
    }

    override fun binaryValue(value: ByteBuffer) {
        // Uses the same mark and reset rewind as blobBin, so each delegate reads the value from
        // its original position.
        value.mark()
        delegates.forEach {
            value.reset()
            it.binaryValue(value)
        }
    }

    override fun extensionValue(type: Byte, value: ByteBuffer) {
        // Rewinds to the marked position before each delegate; the type byte is passed as given.
        value.mark()
        delegates.forEach {
            value.reset()
            it.extensionValue(type, value)
        }
    }

    override fun stringValue(value: String) {
        delegates.forEach{ it.stringValue(value) }
    }

    override fun geoJsonValue(value: String) {
        delegates.forEach{ it.geoJsonValue(value) }
    }
}
