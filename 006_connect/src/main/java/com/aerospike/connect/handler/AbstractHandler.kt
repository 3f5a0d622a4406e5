/*
 * Turns the content-handler callbacks into plain values. Scalar bins go straight to putValue,
 * while a non-empty list or map bin pushes a context that gathers its declared number of values,
 * nested collections pushing further contexts, until each finished context calls pop. The stack
 * and childName are shared across calls, so callbacks must come in parse order: a collection's
 * start, then all its element values (map keys and values alternating), before the next bin. Empty
 * collections are stored at once without touching the stack. Subclasses choose where finished bin
 * values go by implementing putValue.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.outbound.ParticleType
import java.math.BigInteger
import java.nio.ByteBuffer
import java.util.Stack

/**
 * Adapter for [ContentHandler]
 */
abstract class AbstractHandler : ContentHandler, RootHandler {

    /**
     * Name of the top-level bin whose collection is being built; a second listBin or mapBin before
     * it finishes overwrites it.
     */
    private var childName: String? = null
    /**
     * The innermost open collection is on top; an empty stack means no bin collection is pending.
     */
    private var childContexts: Stack<ListMapContext> = Stack()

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
        if (size == 0) {
            putValue(name, emptyList<Any>())
        } else {
            childName = name
            childContexts.push(ListContext(size, this))
        }
    }

    override fun mapBin(name: String, size: Int, order: MapOrder) {
        if (size == 0) {
            putValue(name, emptyMap<Any, Any>())
        } else {
            childName = name
            childContexts.push(MapContext(size, this))
        }
    }

    override fun listValueStart(size: Int) {
        if (size == 0) {
            addToTopChildContext(emptyList<Any>())
        } else {
            childContexts.push(ListContext(size, this))
        }
    }

    override fun mapValueStart(size: Int) {
        if (size == 0) {
            addToTopChildContext(emptyMap<Any, Any>())
        } else {
            childContexts.push(MapContext(size, this))
        }
    }

    override fun nilValue() {
        addToTopChildContext(null as Any?)
    }

    override fun booleanValue(value: Boolean) {
        addToTopChildContext(value)
    }

    override fun integerValue(value: Long) {
        addToTopChildContext(value)
    }

    override fun integerValue(value: BigInteger) {
        addToTopChildContext(value)
    }

    override fun floatValue(value: Double) {
        addToTopChildContext(value)
    }

    override fun binaryValue(value: ByteBuffer) {
        addToTopChildContext(value)
    }

    override fun extensionValue(type: Byte, value: ByteBuffer) {
        addToTopChildContext(value)
    }

    override fun stringValue(value: String) {
        addToTopChildContext(value)
    }

    override fun geoJsonValue(value: String) {
        addToTopChildContext(value)
    }

    /**
     * peek throws EmptyStackException if a value arrives while no list or map is open.
     */
    protected fun addToTopChildContext(value: Any?) {
        childContexts.peek().addValue(value)
    }

    /**
     * For a list bin [1, [2]], the inner pop adds [2] to the outer list, and the outer pop finds
     * the stack empty and stores the whole list under childName.
     */
    override fun pop(topContextValue: Any) {
        childContexts.pop()
        if (childContexts.isEmpty()) {
            putValue(childName!!, topContextValue)
            childName = null
        } else {
            addToTopChildContext(topContextValue)
        }
    }
}
