/*
 * Builds a map from values that arrive alternately as key, then value. Only values are counted, so
 * a map of numElements entries takes twice that many addValue calls before it is popped to the
 * root handler.
 */
package com.aerospike.connect.handler

abstract class AbstractMapContext(
    private val numElements: Int,
    private val rootHandler: RootHandler
) : ListMapContext {
    private var processedElements = 0
    private var nextIsKey = true
    protected var currentKey: Any? = null

    init {
        if (this.numElements == 0) {
            rootHandler.pop(emptyMap<Any, Any>())
        }
    }

    override fun addValue(value: Any?) {
        if (nextIsKey) {
            processKey(value)
        } else {
            processValue(value)
        }
        // For size 1, the first call stores the key, and the second puts the pair and pops the
        // map.
        nextIsKey = !nextIsKey
    }

    private fun processKey(value: Any?) {
        currentKey = value
    }

    private fun processValue(value: Any?) {
        processedElements++
        putInMap(currentKey, value)
        if (processedElements == numElements) {
            rootHandler.pop(getMap())
        }
    }

    abstract fun putInMap(key: Any?, value: Any?)

    abstract fun getMap(): Any
}
