/*
 * Gathers a fixed count of list elements fed through addValue and passes the finished list to
 * rootHandler.pop once the count is reached; a zero count pops an empty list at construction.
 */
package com.aerospike.connect.handler

abstract class AbstractListContext(private val numElements: Int,
                                   private val rootHandler: RootHandler)
    : ListMapContext {

    private var processedElements = 0

    init {
        if (numElements == 0) {
            rootHandler.pop(emptyList<Any?>())
        }
    }

    abstract fun addToList(value: Any?)
    abstract fun getList(): List<Any?>

    override fun addValue(value: Any?) {
        processedElements++

        addToList(value)

        if (processedElements == numElements) {
            rootHandler.pop(getList())
        }
    }
}
