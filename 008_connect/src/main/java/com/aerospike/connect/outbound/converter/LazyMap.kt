/*
 * A read-only bin map that defers decoding: the XDR stream is fed to a BinGenerator only on first
 * access, and every Map member then reads the bins it produced.
 */
package com.aerospike.connect.outbound.converter

import com.aerospike.connect.handler.BinGenerator
import kotlin.LazyThreadSafetyMode

class LazyMap(
    xdrInputStream: XdrInputStream,
) : Map<String, Any?> {

    /**
     * PUBLICATION mode lets concurrent first callers each run the decode, invoking the handler on
     * the stream more than once, but only one result is kept and returned to all.
     */
    private val materializedMap by lazy(LazyThreadSafetyMode.PUBLICATION) {
        val cnrGenerator = BinGenerator()
        xdrInputStream.invokeHandler(cnrGenerator)
        cnrGenerator.bins
    }

    override fun get(key: String): Any? = materializedMap[key]

    override fun isEmpty(): Boolean = materializedMap.isEmpty()

    override fun containsValue(value: Any?): Boolean = materializedMap.containsValue(value)

    override fun containsKey(key: String): Boolean = materializedMap.containsKey(key)

    override val entries: Set<Map.Entry<String, Any?>>
        get() = materializedMap.entries
    override val keys: Set<String>
        get() = materializedMap.keys
    override val size: Int
        get() = materializedMap.size
    override val values: Collection<Any?>
        get() = materializedMap.values
}
