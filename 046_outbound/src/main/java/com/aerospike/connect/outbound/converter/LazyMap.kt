/*
 * Presents the bins of an XDR record as a read-only Map that is decoded on first access. The
 * stream is run once through a BinGenerator handler, and every Map member delegates to the result.
 */
package com.aerospike.connect.outbound.converter

import com.aerospike.connect.handler.BinGenerator

class LazyMap(
    xdrInputStream: XdrInputStream
) : Map<String, Any?> {
    /**
     * PUBLICATION mode lets concurrent first readers each decode, but only one result is kept and
     * seen by all of them.
     */
    private val materializedMap: Map<String, Any?> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        val cnrGenerator = BinGenerator()
        xdrInputStream.invokeHandler(cnrGenerator)
        cnrGenerator.bins
    }

    override val size: Int
        get() = materializedMap.size

    override fun get(key: String): Any? = materializedMap[key]
    override val keys: Set<String>
        get() = materializedMap.keys

    override fun isEmpty(): Boolean = materializedMap.isEmpty()
    override val entries: Set<Map.Entry<String, Any?>>
        get() = materializedMap.entries

    override fun containsKey(key: String): Boolean {
        return materializedMap.containsKey(key)
    }

    override val values: Collection<Any?>
        get() = materializedMap.values

    override fun containsValue(value: Any?): Boolean {
        return materializedMap.containsValue(value)
    }
}
