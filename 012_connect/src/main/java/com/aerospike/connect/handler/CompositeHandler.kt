package com.aerospike.connect.handler

import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.ParticleType
import java.math.BigInteger
import java.nio.ByteBuffer

/**
 * Delegates record handling events to a heterogeneous collection of [ContentHandler]s.
 * This is useful if multiple handlers of different types need to be applied to a single set of records.
 * All specified handlers are serially called with the same events in the same sequence in which they
 * appear in the delegate array.
 *
 * @param delegates The [ContentHandler]s to which events will be delegated.
 */
class CompositeHandler(private val delegates: Array<ContentHandler>) : ContentHandler {
    /**
     * Delegates run one after another in array order on the calling thread. An exception from one
     * stops the loop, so earlier delegates have seen the event and later ones have not. With an
     * empty array every event is dropped.
     */
    override fun recordStart(metadata: Metadata) {
        delegates.forEach { it.recordStart(metadata) }
    }

    override fun recordEnd() {
        delegates.forEach { it.recordEnd() }
    }

    override fun recordDelete(metadata: Metadata) {
        delegates.forEach { it.recordDelete(metadata) }
    }

    override fun booleanBin(name: String, value: Boolean) {
        delegates.forEach { it.booleanBin(name, value) }
    }

    override fun integerBin(name: String, value: Long) {
        delegates.forEach { it.integerBin(name, value) }
    }

    override fun doubleBin(name: String, value: Double) {
        delegates.forEach { it.doubleBin(name, value) }
    }

    override fun stringBin(name: String, value: String) {
        delegates.forEach { it.stringBin(name, value) }
    }

    /**
     * Every delegate gets the same ByteBuffer object, so a delegate that moves its position or
     * limit changes what the delegates after it read.
     */
    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        delegates.forEach { it.blobBin(name, type, value) }
    }

    override fun geoJsonBin(name: String, value: String) {
        delegates.forEach { it.geoJsonBin(name, value) }
    }

    /**
     * Each delegate receives the same stream of following value events and must track the nesting
     * itself.
     */
    override fun listBin(name: String, size: Int, order: ListOrder) {
        delegates.forEach { it.listBin(name, size, order) }
    }

    override fun mapBin(name: String, size: Int, order: MapOrder) {
        delegates.forEach { it.mapBin(name, size, order) }
    }

    override fun listValueStart(size: Int) {
        delegates.forEach { it.listValueStart(size) }
    }

    override fun mapValueStart(size: Int) {
        delegates.forEach { it.mapValueStart(size) }
    }

    override fun nilValue() {
        delegates.forEach { it.nilValue() }
    }

    override fun booleanValue(value: Boolean) {
        delegates.forEach { it.booleanValue(value) }
    }

    override fun integerValue(value: Long) {
        delegates.forEach { it.integerValue(value) }
    }

    override fun integerValue(value: BigInteger) {
        delegates.forEach { it.integerValue(value) }
    }

    override fun floatValue(value: Double) {
        delegates.forEach { it.floatValue(value) }
    }

    /**
     * The buffer is shared across delegates, as in blobBin.
     */
    override fun binaryValue(value: ByteBuffer) {
        delegates.forEach { it.binaryValue(value) }
    }

    /**
     * The buffer is shared here too, and the type byte is passed on unchanged.
     */
    override fun extensionValue(type: Byte, value: ByteBuffer) {
        delegates.forEach { it.extensionValue(type, value) }
    }

    override fun stringValue(value: String) {
        delegates.forEach { it.stringValue(value) }
    }

    override fun geoJsonValue(value: String) {
        delegates.forEach { it.geoJsonValue(value) }
    }
}
