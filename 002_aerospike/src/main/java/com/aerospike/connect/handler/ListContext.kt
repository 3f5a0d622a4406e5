/*
 * Collects decoded list elements in insertion order and returns that same mutable list, not a
 * copy.
 */
package com.aerospike.connect.handler

class ListContext internal constructor(numElements: Int, rootHandler: RootHandler) :
    AbstractListContext(numElements, rootHandler) {
    private val list: MutableList<Any?> = ArrayList()
    override fun addToList(value: Any?) {
        list.add(value)
    }

    override fun getList(): List<Any?> {
        return list
    }
}
