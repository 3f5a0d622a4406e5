/*
 * Wraps single typed data items (strings, 64-bit integers, doubles, byte blobs, GeoJSON text,
 * lists and maps) behind one serializable interface, each reporting a ParticleType. Callers create
 * instances through the companion's factory methods, check type, and then read the one matching
 * accessor. Every accessor on the interface throws by default, and each nested class overrides
 * only the accessor for its own kind. Reading the wrong accessor, such as asInteger on a
 * StringValue, fails with a RuntimeException rather than converting. Each class defines
 * value-based equals and hashCode, so instances can serve as map keys or set members.
 */
package com.aerospike.connect.data

import com.aerospike.connect.outbound.ParticleType
import java.io.Serializable

interface Value : Serializable {
    val type: ParticleType

    /**
     * Default accessors throw a RuntimeException naming the runtime class, so a subclass supports
     * a conversion only by overriding that getter.
     */
    val asString: String
        get() {
            throw RuntimeException(String.format("Cannot convert %s to string", this.javaClass.simpleName))
        }

    val asInteger: Long
        get() {
            throw RuntimeException(String.format("Cannot convert %s to integer", this.javaClass.simpleName))
        }

    val asDouble: Double
        get() {
            throw RuntimeException(String.format("Cannot convert %s to float", this.javaClass.simpleName))
        }

    val asBlob: ByteArray
        get() {
            throw RuntimeException(String.format("Cannot convert %s to blob", this.javaClass.simpleName))
        }

    val asGeoJSONString: String
        get() {
            throw RuntimeException(String.format("Cannot convert %s to list", this.javaClass.simpleName))
        }

    val asList: List<*>
        get() {
            throw RuntimeException(String.format("Cannot convert %s to list", this.javaClass.simpleName))
        }

    val asMap: Map<*, *>
        get() {
            throw RuntimeException(String.format("Cannot convert %s to map", this.javaClass.simpleName))
        }

    /**
     * Holds text and exposes it through asString and toString; asInteger and the other accessors
     * still throw.
     */
    class StringValue(private val stringVal: String) : Value {

        override val type: ParticleType
            get() = ParticleType.STRING

        override val asString: String
            get() = stringVal

        override fun toString(): String {
            return stringVal
        }

        /**
         * Comparing javaClass, not using an is-check, means an instance of any other class never
         * equals this one, even if it wraps the same text.
         */
        override fun equals(other: Any?): Boolean {
            return other != null
                    && javaClass == other.javaClass
                    && stringVal == (other as StringValue).stringVal
        }

        override fun hashCode(): Int {
            return stringVal.hashCode()
        }

        companion object {
            private const val serialVersionUID = 3800440599835644001L
        }
    }

    /**
     * Holds a Long; only asInteger is overridden, so asDouble on an integer throws rather than
     * widening.
     */
    class LongValue(private val intValue: Long) : Value {

        override val asInteger: Long
            get() = intValue

        override val type: ParticleType
            get() = ParticleType.INTEGER

        override fun toString(): String {
            return intValue.toString()
        }

        override fun equals(other: Any?): Boolean {
            return other != null
                    && javaClass == other.javaClass
                    && intValue == (other as LongValue).intValue
        }

        /**
         * Folds the high 32 bits into the low 32 bits before truncating. For example, 1L shl 32
         * gives 0x100000001 after the xor, which truncates to 1.
         */
        override fun hashCode(): Int {
            return (intValue xor intValue.ushr(32)).toInt()
        }

        companion object {
            private const val serialVersionUID = -4111109753414011853L
        }
    }

    class DoubleValue(private val doubleValue: Double) : Value {

        override val asDouble: Double
            get() = doubleValue

        override val type: ParticleType
            get() = ParticleType.DOUBLE

        override fun toString(): String {
            return doubleValue.toString()
        }

        override fun equals(other: Any?): Boolean {
            return other != null
                    && javaClass == other.javaClass
                    && doubleValue == (other as DoubleValue).doubleValue
        }

        /**
         * Applies the same 32-bit fold as LongValue, but to the raw IEEE bit pattern of the
         * double.
         */
        override fun hashCode(): Int {
            val v = java.lang.Double.doubleToLongBits(doubleValue)
            return (v xor v.ushr(32)).toInt()
        }

        companion object {
            private const val serialVersionUID = -6063858433470131795L
        }

    }

    /**
     * JvmOverloads adds a one-argument constructor for Java callers, which defaults type to BLOB;
     * passing another ParticleType lets the same byte holder carry a different declared type.
     */
    class BlobValue @JvmOverloads constructor(private val blobValue: ByteArray, override val type: ParticleType = ParticleType.BLOB) : Value {

        override val asBlob: ByteArray
            get() = blobValue

        override fun toString(): String {
            return blobValue.toString()
        }

        /**
         * Arrays have identity equality, so contents are compared with contentEquals. The stored
         * type must also match, so identical bytes tagged BLOB and tagged another type are not
         * equal.
         */
        override fun equals(other: Any?): Boolean {
            return if(other == null){
                false
            } else if (this === other) {
                true
            } else if (other is BlobValue){
                other.blobValue.contentEquals(this.blobValue) && other.type == this.type
            } else {
                false
            }
        }

        /**
         * Hashes only the bytes. Objects that are equal under equals always have equal bytes, so
         * they get equal hashes; values that differ only by type will collide.
         */
        override fun hashCode(): Int {
            return blobValue.contentHashCode()
        }

        companion object {
            private const val serialVersionUID = -8522067308119191531L
        }

    }

    /**
     * Keeps GeoJSON apart from StringValue, so it reports GEOJSON and answers only
     * asGeoJSONString; asString on it throws.
     */
    class GeoJSONValue(private val geoJSONString: String) : Value {

        override val type: ParticleType
            get() = ParticleType.GEOJSON

        override val asGeoJSONString: String
            get() = geoJSONString

        override fun toString(): String {
            return geoJSONString
        }

        override fun equals(other: Any?): Boolean {
            return other != null && javaClass == other.javaClass && geoJSONString == (other as GeoJSONValue).geoJSONString
        }

        override fun hashCode(): Int {
            return geoJSONString.hashCode()
        }

        companion object {
            private const val serialVersionUID = -6653732665770221328L
        }
    }

    /**
     * Pairs the wrapped list with a ListOrder flag that the value itself does not apply to the
     * elements.
     */
    class ListValue(private val listValue: List<*>, val order: ListOrder) : Value {

        override val type: ParticleType
            get() = ParticleType.LIST

        override val asList: List<*>
            get() = listValue

        override fun toString(): String {
            return listValue.toString()
        }

        /**
         * Only the elements take part in equality and hashing, so two lists with equal contents
         * but different order flags compare equal.
         */
        override fun equals(other: Any?): Boolean {
            return other != null && javaClass == other.javaClass && listValue == (other as ListValue).listValue
        }

        override fun hashCode(): Int {
            return listValue.hashCode()
        }

        companion object {
            private const val serialVersionUID = -9131902566439717116L
        }
    }

    /**
     * Pairs the wrapped map with a MapOrder flag; as with ListValue, equals and hashCode compare
     * only the entries and ignore the flag.
     */
    class MapValue(private val mapValue: Map<*, *>, val order: MapOrder) : Value {

        override val type: ParticleType
            get() = ParticleType.MAP

        override val asMap: Map<*, *>
            get() = mapValue

        override fun toString(): String {
            return mapValue.toString()
        }

        override fun equals(other: Any?): Boolean {
            return other != null && javaClass == other.javaClass && mapValue == (other as MapValue).mapValue
        }

        override fun hashCode(): Int {
            return mapValue.hashCode()
        }

        companion object {
            private const val serialVersionUID = 2778851241513400471L
        }
    }

    companion object {

        /**
         * Overloads choose the wrapper from the static argument type: a Long argument yields
         * LongValue and a Double argument yields DoubleValue.
         */
        fun from(value: String): Value {
            return StringValue(value)
        }

        fun from(value: ByteArray): Value {
            return BlobValue(value, ParticleType.BLOB)
        }

        fun from(value: ByteArray, type: ParticleType): Value {
            return BlobValue(value, type)
        }

        fun from(value: Long): Value {
            return LongValue(value)
        }

        fun from(value: Double): Value {
            return DoubleValue(value)
        }

        /**
         * Needs its own name because a second from(String) overload would clash with the
         * StringValue factory.
         */
        fun fromGeoJSON(value: String): Value {
            return GeoJSONValue(value)
        }

        fun from(value: List<*>, order: ListOrder): Value {
            return ListValue(value, order)
        }

        /**
         * With no order given, lists and maps default to UNORDERED.
         */
        fun from(value: List<*>): Value {
            return ListValue(value, ListOrder.UNORDERED)
        }

        fun from(value: Map<*, *>, order: MapOrder): Value {
            return MapValue(value, order)
        }

        fun from(value: Map<*, *>): Value {
            return MapValue(value, MapOrder.UNORDERED)
        }
    }
}
