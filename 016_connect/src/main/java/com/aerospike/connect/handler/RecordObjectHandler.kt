/*
 * Builds a Message from a stream of content callbacks that describe one record. recordStart or
 * recordDelete sets the operation and key, and each bin callback stores a value into an
 * insertion-ordered bins map. List and map bins are put into the map empty and pushed onto the
 * Context stack. Each later item callback appends to the collection on top of the stack, which is
 * popped once it has received its expected count. Nested list and map starts are first added to
 * their parent, then pushed, so depth-first callbacks fill the whole tree, and the message
 * property reads the collected state afterwards.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.Message
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.ParticleType
import com.aerospike.connect.data.Record
import com.aerospike.connect.data.Value

import java.math.BigInteger
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.Stack

/**
 * Handle the construction of Message objects from Aerospike records.
 *
 * Members are passed to the handler in the correct order to construct records, including any nested
 * items.
 */
class RecordObjectHandler: ContentHandler {
    /**
     * Stack of collections still waiting for items; every item callback goes through it, and it
     * should be empty when the record ends.
     */
    private val context = Context()
    /**
     * Stays null until recordStart or recordDelete runs, and message throws while it is null.
     */
    private var op: Message.Operation? = null
    private var key: Key? = null
    private var meta: Metadata? = null
    private var bins: LinkedHashMap<String, Value>? = null

    override fun recordStart(key: Key, meta: Metadata, nBins: Int) {
        op = Message.Operation.Update
        this.key = key
        this.meta = meta
        // LinkedHashMap keeps bins in the order they were reported, presized from the reported bin
        // count.
        bins = LinkedHashMap(nBins)
    }

    override fun recordDelete(key: Key, durableDelete: Boolean) {
        op = Message.Operation.Delete
        this.key = key
    }

    override fun integerBin(name: String, value: Long) {
        // Bin callbacks require recordStart to have run first; otherwise bins is null and the !!
        // throws.
        bins!![name] = Value.from(value)
    }

    override fun doubleBin(name: String, value: Double) {
        bins!![name] = Value.from(value)
    }

    override fun stringBin(name: String, value: String) {
        bins!![name] = Value.from(value)
    }

    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        // The bytes are copied into a new array, so the stored value does not share the callback's
        // buffer.
        bins!![name] = Value.from(copyBytes(value), type)
    }

    override fun geoJsonBin(name: String, value: String) {
        bins!![name] = Value.fromGeoJSON(value)
    }

    override fun listBin(name: String, size: Int, order: ListOrder) {
        val list = ArrayList<Any?>(size)
        // The empty list is stored in the bin first and filled in place by the item callbacks that
        // follow.
        bins!![name] = Value.from(list, order)
        // A size of 0 is already complete, so pushValue leaves it off the stack and later items go
        // to the enclosing level.
        context.pushValue(ListCdtValue(list, size))
    }

    override fun mapBin(name: String, size: Int, order: MapOrder) {
        // UNORDERED gets a HashMap; every other order gets a LinkedHashMap, which keeps entries in
        // arrival order.
        val map: MutableMap<Any, Any?> = when (order) {
            MapOrder.UNORDERED -> HashMap(size)
            MapOrder.KEY, MapOrder.KEY_VALUE -> LinkedHashMap(size)
            else -> LinkedHashMap(size)
        }
        bins!![name] = Value.from(map, order)
        context.pushValue(MapCdtValue(map, size))
    }

    override fun listValueStart(size: Int) {
        val list = ArrayList<Any?>(size)
        // The new list is added before it is pushed, so the parent counts it as one item. Example:
        // a parent list of size 1 is complete and pops here, and then this list is pushed to take
        // its own items.
        context.addItem(list)
        context.pushValue(ListCdtValue(list, size))
    }

    override fun mapValueStart(size: Int) {
        val map = HashMap<Any, Any?>(size)
        context.addItem(map)
        context.pushValue(MapCdtValue(map, size))
    }

    override fun recordEnd() {
        // Confirms that every list and map that was opened got all of its items; this is checked
        // only when JVM assertions are enabled.
        assert(context.isEmpty)
    }

    override fun nilValue() {
        context.addItem(null)
    }

    override fun booleanValue(value: Boolean) {
        context.addItem(value)
    }

    override fun integerValue(value: Long) {
        context.addItem(value)
    }

    override fun integerValue(value: BigInteger) {
        context.addItem(value)
    }

    override fun floatValue(value: Double) {
        context.addItem(value)
    }

    override fun binaryValue(value: ByteBuffer) {
        context.addItem(copyBytes(value))
    }

    /**
     * The extension type byte is dropped, and only the payload bytes are kept.
     */
    override fun extensionValue(type: Byte, value: ByteBuffer) {
        context.addItem(copyBytes(value))
    }

    override fun stringValue(value: String) {
        context.addItem(value)
    }

    override fun geoJsonValue(value: String) {
        context.addItem(value)
    }

    private inner class Context {
        internal var values: Stack<CdtValue> = Stack()
        internal val isEmpty: Boolean get() = values.isEmpty()
        internal fun pushValue(value: CdtValue) {
            if (!value.complete()) {
                values.push(value)
            }
        }

        internal fun addItem(item: Any?) {
            // With assertions off, an item that arrives with no open collection makes peek throw
            // EmptyStackException.
            assert(!values.isEmpty())
            val value = values.peek()
            value.addItem(item)
            // Popping a completed collection makes the next item go to the collection that
            // encloses it.
            if (value.complete()) {
                values.pop()
            }
        }
    }

    private abstract inner class CdtValue(private var itemsExpected: Int) {
        internal fun addItem(item: Any?) {
            --itemsExpected
            add(item)
        }

        protected abstract fun add(item: Any?)
        internal fun complete(): Boolean = itemsExpected == 0
    }

    private inner class ListCdtValue(private val list: MutableList<Any?>, size: Int) : CdtValue(size) {
        override fun add(item: Any?) {
            list.add(item)
        }
    }

    // Keys and values arrive as separate items, so a map of n entries expects 2n items.
    private inner class MapCdtValue(private val map: MutableMap<Any, Any?>, size: Int) : CdtValue(size * 2) {
        private var key: Any? = null
        override fun add(item: Any?) {
            // Items alternate between key and value; a null key field means the next item is a
            // key.
            if (key == null) {
                key = item
            } else {
                map[key!!] = item
                key = null
            }
        }
    }

    /**
     * A delete message carries only the key, while an update wraps the bins and metadata into a
     * Record.
     */
    val message: Message get() = when (op) {
        Message.Operation.Delete -> Message.newDeleteMessage(key!!)
        Message.Operation.Update -> Message.newUpdateMessage(
            key!!, Record(
                bins, meta!!
            )
        )
        else -> throw RuntimeException("unknown message operation - this is a bug!")
    }

    private fun copyBytes(value: ByteBuffer): ByteArray {
        if (value.hasArray()) {
            return Arrays.copyOfRange(value.array(), value.arrayOffset(), value.arrayOffset() + value.capacity())
        }

        // For a buffer without an accessible array, the bytes are read through get into a new
        // array sized to the limit.
        val data = ByteArray(value.limit())
        value.get(data)
        return data
    }
}
