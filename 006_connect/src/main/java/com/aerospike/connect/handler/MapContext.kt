/*
 * Stores map entries in a mutable map, where a repeated key overwrites the earlier value; getMap
 * returns that map.
 */
package com.aerospike.connect.handler

class MapContext(numElements: Int, rootHandler: RootHandler) :
    AbstractMapContext(numElements, rootHandler) {

    private val map = mutableMapOf<Any?, Any?>()

    override fun putInMap(key: Any?, value: Any?) {
        map.put(key, value)
    }

    override fun getMap(): Any =  map

}
