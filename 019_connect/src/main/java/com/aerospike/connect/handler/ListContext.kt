/*
 * Collects list elements in arrival order into a mutable list, which getList returns directly
 * without copying.
 */
package com.aerospike.connect.handler

class ListContext(numElements: Int, rootHandler: RootHandler) : AbstractListContext(numElements, rootHandler) {
    private val list = mutableListOf<Any?>()

    override fun addToList(value: Any?) {
        list.add(value)
    }

    override fun getList() = list
}
