/*
 * Replays one record's bins as a stream of callbacks on a ContentHandler. A write opens with
 * recordStart, turns each non-null bin into one typed bin call and closes with recordEnd; a delete
 * produces only recordDelete. Maps and lists are announced with their element count and then their
 * contents are emitted depth first through processMap, processList and processCollectionValue, so
 * the handler must rebuild the nesting from those counts. Plain Kotlin values and the Aerospike
 * client Value wrappers are accepted side by side and unwrapped to the same calls.
 */
package com.aerospike.connect.handler

import com.aerospike.client.Value.BoolIntValue
import com.aerospike.client.Value.BooleanValue
import com.aerospike.client.Value.ByteSegmentValue
import com.aerospike.client.Value.ByteValue
import com.aerospike.client.Value.BytesValue
import com.aerospike.client.Value.DoubleValue
import com.aerospike.client.Value.FloatValue
import com.aerospike.client.Value.GeoJSONValue
import com.aerospike.client.Value.HLLValue
import com.aerospike.client.Value.IntegerValue
import com.aerospike.client.Value.ListValue
import com.aerospike.client.Value.LongValue
import com.aerospike.client.Value.MapValue
import com.aerospike.client.Value.NullValue
import com.aerospike.client.Value.SortedMapValue
import com.aerospike.client.Value.StringValue
import com.aerospike.client.Value.ValueArray
import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.AerospikeOperation
import com.aerospike.connect.outbound.ParticleType
import com.aerospike.connect.logging.KotlinLogging
import java.math.BigInteger
import java.nio.ByteBuffer

class BinMapHandlerDriver(
    private val xdrRecordMetadata: XdrRecordMetadata,
    private val bins: Map<String, Any?>,
    private val handler: ContentHandler,
) {
    fun invokeHandler() {
        when (xdrRecordMetadata.operation) {
            AerospikeOperation.WRITE -> {
                // recordStart must come before any bin call and recordEnd after the last one; bins
                // reach the handler in the iteration order of the bins map.
                handler.recordStart(xdrRecordMetadata)

                for ((name, value) in bins) {
                    processBin(name, value)
                }

                handler.recordEnd()
            }
            // Both delete kinds ignore the bins map entirely and emit a single call.
            AerospikeOperation.DELETE, AerospikeOperation.DURABLE_DELETE -> {
                handler.recordDelete(xdrRecordMetadata)
            }
        }
    }

    private fun processBin(name: String, value: Any?) {
        // A null bin at top level produces no call at all. Inside a collection, a null becomes
        // nilValue instead, so that the announced element count stays correct.
        if (value == null || value is NullValue) {
            log.debug { "skipping bin=$name with null value" }
            return
        }

        // Every integral type is widened to Long, and Float to Double. For example, an Int 7
        // becomes integerBin(name, 7L). A type with no branch, including BigInteger at this level,
        // ends in the exception in the else branch.
        when (value) {
            is Boolean -> handler.booleanBin(name, value)
            is BooleanValue -> handler.booleanBin(name, value.`object` as Boolean)
            is BoolIntValue -> handler.booleanBin(name, value.`object` as Boolean)
            is Int -> handler.integerBin(name, value.toLong())
            is Long -> handler.integerBin(name, value)
            is IntegerValue -> handler.integerBin(name, (value.`object` as Int).toLong())
            is LongValue -> handler.integerBin(name, value.`object` as Long)
            is Byte -> handler.integerBin(name, value.toLong())
            is ByteValue -> handler.integerBin(name, (value.`object` as Byte).toLong())
            is Float -> handler.doubleBin(name, value.toDouble())
            is Double -> handler.doubleBin(name, value)
            is FloatValue -> handler.doubleBin(name, (value.`object` as Float).toDouble())
            is DoubleValue -> handler.doubleBin(name, value.`object` as Double)
            is String -> handler.stringBin(name, value)
            is StringValue -> handler.stringBin(name, value.`object` as String)
            is GeoJSONValue -> handler.geoJsonBin(name, value.`object` as String)
            is ByteArray -> handler.blobBin(name, ParticleType.BLOB, value.toByteBuf())
            is ByteSegmentValue -> {
                // The segment is copied into an array of exactly its length, so the buffer covers
                // only the segment's bytes and not the rest of its backing array.
                val bytes = ByteArray(value.length)
                value.write(bytes, 0)
                handler.blobBin(name, ParticleType.BLOB, bytes.toByteBuf())
            }
            is BytesValue -> {
                // The particle type comes from the value's own type code. A code that
                // ParticleType.fromByte does not map fails at the !! below with a
                // NullPointerException.
                val particleType = ParticleType.fromByte(value.type.toByte())
                handler.blobBin(name, particleType!!, (value.`object` as ByteArray).toByteBuf())
            }
            is HLLValue -> {
                val particleType = ParticleType.fromByte(value.type.toByte())
                handler.blobBin(name, particleType!!, (value.`object` as ByteArray).toByteBuf())
            }
            is Map<*, *> -> {
                // Plain maps carry no order, so they are always reported as UNORDERED.
                handler.mapBin(name, value.size, MapOrder.UNORDERED)
                processMap(value)
            }
            is MapValue -> {
                val map = value.`object` as Map<*, *>
                handler.mapBin(name, map.size, MapOrder.UNORDERED)
                processMap(map)
            }
            is SortedMapValue -> {
                // associate builds a LinkedHashMap, which keeps the entry order. A duplicate key
                // keeps its last value, so the size passed on counts distinct keys rather than raw
                // entries.
                val map = (value.`object` as List<Map.Entry<*, *>>).associate { it.key to it.value }
                handler.mapBin(name, map.size, value.getMapOrder())
                processMap(map)
            }
            is List<*> -> {
                handler.listBin(name, value.size, ListOrder.UNORDERED)
                processList(value)
            }
            is ListValue -> {
                val list = value.`object` as List<*>
                handler.listBin(name, list.size, ListOrder.UNORDERED)
                processList(list)
            }
            is ValueArray -> {
                // The array is copied into a list so it can share processList with the other list
                // forms.
                val list = (value.`object` as Array<*>).toList()
                handler.listBin(name, list.size, ListOrder.UNORDERED)
                processList(list)
            }
            else -> throw Exception("unknown bin value type=${value::class.java}")
        }
    }

    // Reads the map order from the private "order" field through reflection.
    private fun SortedMapValue.getMapOrder(): MapOrder {
        // getDeclaredField throws NoSuchFieldException if the wrapper class has no field named
        // "order". setAccessible lifts the private access check so that get can read the field.
        val field = this.javaClass.getDeclaredField("order")
        field.isAccessible = true
        val order = field.get(this) as com.aerospike.client.cdt.MapOrder
        return when (order) {
            com.aerospike.client.cdt.MapOrder.KEY_ORDERED -> MapOrder.KEY
            com.aerospike.client.cdt.MapOrder.KEY_VALUE_ORDERED -> MapOrder.KEY_VALUE
            com.aerospike.client.cdt.MapOrder.UNORDERED -> MapOrder.UNORDERED
        }
    }

    /**
     * Each entry emits its key and then its value. After mapValueStart(n) or mapBin with n, the
     * handler therefore receives 2n values, for example 4 for a map of two entries.
     */
    private fun processMap(map: Map<*, *>) {
        for ((key, value) in map) {
            processCollectionValue(key)
            processCollectionValue(value)
        }
    }

    /**
     * Each element emits exactly one value, though that value may open a nested collection of its
     * own.
     */
    private fun processList(list: List<*>) {
        for (value in list) {
            processCollectionValue(value)
        }
    }

    /**
     * Handles values nested inside maps and lists with the same type dispatch as processBin. It
     * reports a value-level call without a bin name, and it also accepts BigInteger and null.
     */
    private fun processCollectionValue(value: Any?) {
        if (value == null || value is NullValue) {
            handler.nilValue()
            return
        }

        when (value) {
            is Boolean -> handler.booleanValue(value)
            is BooleanValue -> handler.booleanValue(value.`object` as Boolean)
            is BoolIntValue -> handler.booleanValue(value.`object` as Boolean)
            is Int -> handler.integerValue(value.toLong())
            is Long -> handler.integerValue(value)
            is BigInteger -> handler.integerValue(value)
            is IntegerValue -> handler.integerValue((value.`object` as Int).toLong())
            is LongValue -> handler.integerValue(value.`object` as Long)
            is Byte -> handler.integerValue(value.toLong())
            is ByteValue -> handler.integerValue((value.`object` as Byte).toLong())
            is Float -> handler.floatValue(value.toDouble())
            is Double -> handler.floatValue(value)
            is FloatValue -> handler.floatValue((value.`object` as Float).toDouble())
            is DoubleValue -> handler.floatValue(value.`object` as Double)
            is String -> handler.stringValue(value)
            is StringValue -> handler.stringValue(value.`object` as String)
            is GeoJSONValue -> handler.geoJsonValue(value.`object` as String)
            is ByteArray -> handler.binaryValue(value.toByteBuf())
            is ByteSegmentValue -> {
                val bytes = ByteArray(value.length)
                value.write(bytes, 0)
                handler.binaryValue(bytes.toByteBuf())
            }
            is BytesValue -> {
                val byteBuf = (value.`object` as ByteArray).toByteBuf()
                // A BytesValue tagged as BLOB is reported as plain binary. Any other particle type
                // goes to extensionValue together with its type byte, so the handler can keep the
                // type tag.
                if (value.type == ParticleType.BLOB.value) {
                    handler.binaryValue(byteBuf)
                } else {
                    handler.extensionValue(value.type.toByte(), byteBuf)
                }
            }
            is HLLValue -> {
                // An HLL value is always reported as an extension carrying its own type byte.
                handler.extensionValue(value.type.toByte(), (value.`object` as ByteArray).toByteBuf())
            }
            is Map<*, *> -> {
                // Nested maps pass only their size. The order of a nested SortedMapValue is
                // therefore not forwarded, unlike the order of a top-level bin.
                handler.mapValueStart(value.size)
                processMap(value)
            }
            is MapValue -> {
                val map = value.`object` as Map<*, *>
                handler.mapValueStart(map.size)
                processMap(map)
            }
            is SortedMapValue -> {
                val map = (value.`object` as List<Map.Entry<*, *>>).associate { it.key to it.value }
                handler.mapValueStart(map.size)
                processMap(map)
            }
            is List<*> -> {
                handler.listValueStart(value.size)
                processList(value)
            }
            is ListValue -> {
                val list = value.`object` as List<*>
                handler.listValueStart(list.size)
                processList(list)
            }
            is ValueArray -> {
                val list = (value.`object` as Array<*>).toList()
                handler.listValueStart(list.size)
                processList(list)
            }
            else -> throw Exception("unknown list/map value type=${value::class.java}")
        }
    }

    /**
     * ByteBuffer.wrap shares the array instead of copying it, so any later change to the array
     * shows through the buffer.
     */
    private fun ByteArray.toByteBuf() = ByteBuffer.wrap(this)

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
