/*
 * Collects map entries in a LinkedHashMap; a repeated key replaces the earlier value but keeps its
 * first position.
 */
package com.aerospike.connect.handler

class MapContext internal constructor(numElements: Int, rootHandler: RootHandler) :
    AbstractMapContext(numElements, rootHandler) {
    private val map: MutableMap<Any?, Any?> = LinkedHashMap()

    override fun putInMap(key: Any?, value: Any?) {
        map[key] = value
    }

    override fun getMap(): Any {
        return map
    }

}
