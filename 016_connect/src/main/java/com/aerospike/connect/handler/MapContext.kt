/*
 * Collects map entries in insertion order; a repeated key keeps only its last value.
 */
package com.aerospike.connect.handler

class MapContext(numElements: Int, rootHandler: RootHandler) : AbstractMapContext(numElements, rootHandler) {

  private val entries = mutableMapOf<Any?, Any?>()

  override fun putInMap(key: Any?, value: Any?) {
    entries[key] = value
  }

  /**
   * Returns the live map, not a copy.
   */
  override fun getMap(): Any = entries

}
