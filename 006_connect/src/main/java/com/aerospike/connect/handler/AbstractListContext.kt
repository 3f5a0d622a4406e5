/*
 * Collects a fixed number of list elements and hands the finished list to the root handler's pop
 * when the last one arrives; subclasses supply the list storage.
 */
package com.aerospike.connect.handler

abstract class AbstractListContext(
    private val numElements: Int,
    private val rootHandler: RootHandler
) : ListMapContext {

    private var processedElements = 0

    init {
        // A zero-size list is popped at once, before any value can arrive.
        if (this.numElements == 0) {
            rootHandler.pop(emptyList<Any>())
        }
    }

    override fun addValue(value: Any?) {
        processedElements++
        addToList(value)
        if (processedElements == numElements) {
            rootHandler.pop(getList())
        }
    }

    abstract fun addToList(value: Any?)

    abstract fun getList(): List<Any?>
}
