/*
 * Collects list elements in arrival order and returns the same mutable list.
 */
package com.aerospike.connect.handler

class ListContext(numElements: Int, rootHandler: RootHandler) : AbstractListContext(numElements, rootHandler) {

  private val items = mutableListOf<Any?>()

  override fun addToList(value: Any?) {
    items.add(value)
  }

  override fun getList() = items
}
