/*
 * Turns a sequence of parser callbacks for one record into a Message. recordStart or recordDelete
 * must come first: they set the operation, key and metadata, and recordStart also creates the bin
 * map, so a bin callback before it fails on the null map. Scalar bins are stored directly. List
 * and map bins store an empty collection at once and register it on a stack, so the value
 * callbacks that follow fill the innermost unfinished collection. Once the record has ended,
 * getMessage reads the shared op, key, meta and bins to build an update or a delete message.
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

class RecordObjectHandler : ContentHandler {
    private var op: Message.Operation? = null
    private val context = Context()
    private var key: Key? = null
    private var meta: Metadata? = null
    private var bins: LinkedHashMap<String, Value>? = null

    /**
     * An update needs recordStart to have run, since key and meta are unwrapped with !!. If no
     * operation has been set yet, the when matches nothing and the call throws.
     */
    fun getMessage(): Message {
        when (op) {
            Message.Operation.Update -> {
                val rec = Record(bins, meta!!)
                return Message.newUpdateMessage(key!!, rec)
            }
            Message.Operation.Delete -> return Message.newDeleteMessage(key!!)
        }
        throw RuntimeException("unknown message operation - this is a bug!")
    }

    override fun recordStart(key: Key, meta: Metadata, nBins: Int) {
        op = Message.Operation.Update
        this.key = key
        this.meta = meta
        // Sized to nBins; the map keeps bins in the order the callbacks deliver them.
        bins = LinkedHashMap(nBins)
    }

    override fun recordDelete(key: Key, durableDelete: Boolean) {
        op = Message.Operation.Delete
        this.key = key
    }

    override fun integerBin(name: String, value: Long) {
        bins!![name] = Value.from(value)
    }

    override fun doubleBin(name: String, value: Double) {
        bins!![name] = Value.from(value)
    }

    override fun stringBin(name: String, value: String) {
        bins!![name] = Value.from(value)
    }

    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        val data: ByteArray = copyBytes(value)
        bins!![name] = Value.from(data, type)
    }

    override fun geoJsonBin(name: String, value: String) {
        bins!![name] = Value.fromGeoJSON(value)
    }

    override fun listBin(name: String, size: Int, order: ListOrder) {
        val data: MutableList<Any?> = ArrayList(size)
        // The empty list is stored in the bin first and filled later through the context stack, so
        // the bin sees every item added afterwards.
        bins!![name] = Value.from(data, order)
        context.pushValue(ListCdtValue(data, size))
    }

    override fun mapBin(name: String, size: Int, order: MapOrder) {
        val data: MutableMap<Any, Any?> = when (order) {
            MapOrder.UNORDERED -> HashMap(size)
            MapOrder.KEY, MapOrder.KEY_VALUE -> LinkedHashMap(size)
            else -> LinkedHashMap(size)
        }
        bins!![name] = Value.from(data, order)
        context.pushValue(MapCdtValue(data, size))
    }

    override fun listValueStart(size: Int) {
        val data: MutableList<Any?> = ArrayList(size)
        // The nested collection counts as one item of its parent before it is pushed. For example,
        // an outer list of size 1 holding a list of size 2 completes, and its entry is popped,
        // here; then the inner list is pushed expecting 2 items.
        context.addItem(data)
        context.pushValue(ListCdtValue(data, size))
    }

    override fun mapValueStart(size: Int) {
        val data: MutableMap<Any, Any?> = HashMap(size)
        context.addItem(data)
        context.pushValue(MapCdtValue(data, size))
    }

    override fun recordEnd() {
        // Every opened list or map must have received all of its declared items by this point.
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
        val data: ByteArray = copyBytes(value)
        context.addItem(data)
    }

    override fun extensionValue(type: Byte, value: ByteBuffer) {
        val data: ByteArray = copyBytes(value)
        context.addItem(data)
    }

    override fun stringValue(value: String) {
        context.addItem(value)
    }

    override fun geoJsonValue(value: String) {
        context.addItem(value)
    }

    /**
     * Copies the bytes between position and limit. A heap buffer is copied from its backing array
     * without moving its position, while any other buffer is read with a bulk get that advances
     * the position.
     */
    private fun copyBytes(value: ByteBuffer): ByteArray {
        if (value.hasArray()) {
            return Arrays.copyOfRange(value.array(), value.arrayOffset() + value.position(), value.arrayOffset() + value.limit())
        }
        val data = ByteArray(value.remaining())
        value[data]
        return data
    }

    /**
     * Counts down the items a container still awaits; complete is true once the count reaches
     * exactly zero.
     */
    private abstract inner class CdtValue protected constructor(private var itemsExpected: Int) {

        protected abstract fun add(item: Any?)
        internal fun addItem(item: Any?) {
            itemsExpected--
            add(item)
        }

        internal fun complete(): Boolean {
            return itemsExpected == 0
        }
    }

    private inner class ListCdtValue
    constructor(private val list: MutableList<Any?>, size: Int): CdtValue(size) {
        override fun add(item: Any?) {
            list.add(item)
        }
    }

    /**
     * A map of size n awaits 2n items, alternating key then value, so a map of size 2 expects 4
     * items.
     */
    private inner class MapCdtValue constructor(private val map: MutableMap<Any, Any?>, size: Int) :
        CdtValue(size * 2) {
        private var key // null means no key value assigned yet.
                : Any? = null

        override fun add(item: Any?) {
            if (key == null) {
                key = item
            } else {
                map[key!!] = item
                key = null
            }
        }
    }

    private inner class Context {
        internal var values: Stack<CdtValue> = Stack()
        internal val isEmpty: Boolean
            get() = values.isEmpty()

        internal fun pushValue(value: CdtValue) {
            // Empty containers are complete at once and never pushed, so they don't capture values
            // that belong to their parent.
            if (!value.complete()) {
                values.push(value)
            }
        }

        /**
         * Feeds the item to the innermost open container and pops that container once it is full,
         * so the next item goes to the enclosing one.
         */
        internal fun addItem(item: Any?) {
            assert(values.isNotEmpty())
            val value = values.peek()
            value.addItem(item)
            if (value.complete()) {
                values.pop()
            }
        }
    }
}
