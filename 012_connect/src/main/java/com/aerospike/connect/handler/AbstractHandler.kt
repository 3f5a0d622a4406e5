package com.aerospike.connect.handler

import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.ParticleType
import java.math.BigInteger
import java.nio.ByteBuffer
import java.util.Stack

/**
 * This abstract handler is for converting values to collection types
 * when the format in which the value is read does not support collections.
 *
 * Types outside of collections are written to the sink immediately, while
 * types in collections are stored in the [childContexts] stack until the
 * whole collection is complete, when they are written to the sink with
 * [pop].
 *
 * @constructor Create empty Abstract handler
 */
abstract class AbstractHandler : ContentHandler, RootHandler {
    private var childName: String? = null
    private val childContexts = Stack<ListMapContext>()

    /**
     * Sets a record top-level bin value in the sink.
     */
    abstract fun putValue(name: String, value: Any?)

    override fun booleanBin(name: String, value: Boolean) {
        putValue(name, value)
    }

    override fun integerBin(name: String, value: Long) {
        putValue(name, value)
    }

    override fun doubleBin(name: String, value: Double) {
        putValue(name, value)
    }

    override fun stringBin(name: String, value: String) {
        putValue(name, value)
    }

    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        putValue(name, value)
    }

    override fun geoJsonBin(name: String, value: String) {
        putValue(name, value)
    }

    override fun listBin(name: String, size: Int, order: ListOrder) {
        if (size == 0) return putValue(name, emptyList<Any>())
        childName = name
        childContexts.push(ListContext(size, this))
    }

    override fun mapBin(name: String, size: Int, order: MapOrder) {
        if (size == 0) return putValue(name, emptyMap<Any, Any>())
        childName = name
        childContexts.push(MapContext(size, this))
    }

    override fun listValueStart(size: Int) {
        if (size == 0) return childContexts.peek().addValue(emptyList<Any>())
        childContexts.push(ListContext(size, this))
    }

    override fun mapValueStart(size: Int) {
        if (size == 0) return childContexts.peek().addValue(emptyMap<Any, Any>())
        childContexts.push(MapContext(size, this))
    }

    override fun nilValue() {
        childContexts.peek().addValue(null)
    }

    override fun booleanValue(value: Boolean) {
        childContexts.peek().addValue(value)
    }

    override fun integerValue(value: Long) {
        childContexts.peek().addValue(value)
    }

    override fun integerValue(value: BigInteger) {
        childContexts.peek().addValue(value)
    }

    override fun floatValue(value: Double) {
        childContexts.peek().addValue(value)
    }

    override fun binaryValue(value: ByteBuffer) {
        childContexts.peek().addValue(value)
    }

    override fun extensionValue(type: Byte, value: ByteBuffer) {
        childContexts.peek().addValue(value)
    }

    override fun stringValue(value: String) {
        childContexts.peek().addValue(value)
    }

    override fun geoJsonValue(value: String) {
        childContexts.peek().addValue(value)
    }

    override fun pop(topContextValue: Any) {
        childContexts.pop()

        if (childContexts.isEmpty()) {
            // We just popped a top level context. Add the context to the parent handler, by
            // calling into the bin level api
            putValue(childName!!, topContextValue)
            childName = null
        } else {
            childContexts.peek().addValue(topContextValue)
        }
    }
}
